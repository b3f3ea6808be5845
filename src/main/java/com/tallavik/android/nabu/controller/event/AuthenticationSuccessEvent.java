/*
 * Holds one device address, set once, returned by getAddress and included in toString output.
 */
package com.tallavik.android.nabu.controller.event;

public class AuthenticationSuccessEvent {

    String address;


    public AuthenticationSuccessEvent(String address) {
        this.address = address;
    }


    public String getAddress() {
        return this.address;
    }


    @Override
    public String toString() {
        return "AuthenticationSuccessEvent{" +
                "address='" + address + '\'' +
                '}';
    }

}
