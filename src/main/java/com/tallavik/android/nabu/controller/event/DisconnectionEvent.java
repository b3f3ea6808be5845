/*
 * Holds one device address, returned by getAddress and printed in toString under the label written
 * there.
 */
package com.tallavik.android.nabu.controller.event;

public class DisconnectionEvent {

    String address;


    public DisconnectionEvent(String address) {
        this.address = address;
    }


    public String getAddress() {
        return this.address;
    }


    @Override
    public String toString() {
        return "DisconnectionedEvent{" +
                "address='" + address + '\'' +
                '}';
    }

}
