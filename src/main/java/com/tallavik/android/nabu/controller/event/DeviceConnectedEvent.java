/*
 * Stores one device address; no method exposes it after construction.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceConnectedEvent {

    String address;


    public DeviceConnectedEvent(String address)
    {
        this.address = address;
    }

}
