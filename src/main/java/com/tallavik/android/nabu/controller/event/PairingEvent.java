/*
 * Records a device address and a pairing outcome, though only the address has a getter.
 */
package com.tallavik.android.nabu.controller.event;

public class PairingEvent {

    String address;

    Boolean success = false;


    public PairingEvent(String address, boolean success) {
        this.address = address;
        this.success = success;
    }


    public String getAddress() {
        return this.address;
    }
}
