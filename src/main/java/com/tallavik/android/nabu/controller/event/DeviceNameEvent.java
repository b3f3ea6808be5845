/*
 * Keeps one device address, settable only through the constructor and never read back.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceNameEvent {

    String address;


    public DeviceNameEvent(String address)
    {
        this.address = address;
    }
}
