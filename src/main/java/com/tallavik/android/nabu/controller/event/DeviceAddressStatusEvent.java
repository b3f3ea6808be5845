/*
 * Carries a single device address, set at construction and returned unchanged by getAddress.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceAddressStatusEvent {

    String address;


    public DeviceAddressStatusEvent(String address)
    {
        this.address = address;
    }


    public String getAddress()
    {
        return this.address;
    }

}
