/*
 * Keeps a device address and a raw byte payload, but only the address can be read back.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceInfoEvent {

    String address;
    byte[] data;

    public DeviceInfoEvent(String address, byte[] data)
    {
        this.address = address;
        this.data = data;
    }


    public String getAddress()
    {
        return this.address;
    }
}
