/*
 * Carries one device address, set once and returned as-is by getAddress.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceDisconnectEvent {

    String address;


    public DeviceDisconnectEvent(String address)
    {
        this.address = address;
    }


    public String getAddress()
    {
        return this.address;
    }
}
