/*
 * Holds one device address, set once, returned by getAddress and included in toString output.
 */
package com.tallavik.android.nabu.controller.event;

public class AuthenticationFailedEvent {

    String address;


    public AuthenticationFailedEvent(String address) {
        this.address = address;
    }


    public String getAddress() {
        return this.address;
    }


    @Override
    public String toString() {
        return "AuthenticationFailedEvent{" +
                "address='" + address + '\'' +
                '}';
    }

}
