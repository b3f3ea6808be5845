/*
 * Holds a device address with no accessor for reading it back.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceAddressEvent {

    String address;


    public DeviceAddressEvent(String address)
    {
        this.address = address;
    }

}
