/*
 * Wraps a device address that no method reads back out.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceConnectionEvent {

    String address;


    public DeviceConnectionEvent(String address)
    {
        this.address = address;
    }

}
