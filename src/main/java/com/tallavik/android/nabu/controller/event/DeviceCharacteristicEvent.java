/*
 * Holds a device address and a raw byte payload; getData returns the stored array itself, so
 * callers share the same array.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceCharacteristicEvent {

    String address;
    byte[] data;


    public DeviceCharacteristicEvent(String address, byte[] data) {
        this.address = address;
        this.data = data;
    }


    public String getAddress() {
        return this.address;
    }


    public byte[] getData() {
        return this.data;
    }

}
