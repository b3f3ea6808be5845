/*
 * Wraps a single device address with no accessor method.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceReadyEvent {

    String address;


    public DeviceReadyEvent(String address)
    {
        this.address = address;
    }

}
