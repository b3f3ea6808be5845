/*
 * Copies bytes 5-8 of a device frame into a four-element array of signed int values.
 */
package com.tallavik.android.nabu.controller.event;

public class DeviceDataEvent {

    String address;
    int[] values;

    public DeviceDataEvent(String address, byte[] data) {
        this.address = address;
        // Null data leaves values null, which getValues then returns; otherwise data needs at
        // least 9 bytes.
        if (data != null) {
            this.values = new int[4];
            this.values[0] = (int) data[5];
            this.values[1] = (int) data[6];
            this.values[2] = (int) data[7];
            this.values[3] = (int) data[8];
        }
    }


    public String getAddress() {
        return this.address;
    }


    public int[] getValues() {
        return this.values;
    }
}
