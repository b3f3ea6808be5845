/*
 * Carries one device address, readable through getAddress.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceRemovedEvent {

    String address;


    public DeviceRemovedEvent(String address)
    {
        this.address = address;
    }


    public String getAddress()
    {
        return this.address;
    }
}
