package com.tallavik.android.nabu.controller.event;

/**
 * Posted by BLETaskService when the band has acknowledged one alarm-slot write; the status code
 * is the slot number written (the last slot is 7, or 10 on the watch).
 */
public class SyncSuccessEvent {

    String address;
    int statusCode;

    public SyncSuccessEvent(String address, int statusCode) {
        this.address = address;
        this.statusCode = statusCode;
    }

    public String getAddress() {
        return address;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
