/*
 * Stores a device address and a raw payload; neither has an accessor.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceDataReceivedEvent {

    String address;
    byte[] data;

    public DeviceDataReceivedEvent(String address, byte[] data)
    {
        this.address = address;
        this.data = data;
    }
}
