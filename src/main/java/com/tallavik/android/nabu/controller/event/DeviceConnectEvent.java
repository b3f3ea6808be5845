/*
 * Holds a device address without any getter to read it back.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceConnectEvent {

    String address;


    public DeviceConnectEvent(String address)
    {
        this.address = address;
    }

}
