package com.tallavik.android.nabu.controller.event;

/**
 * Posted by SyncService when a band's sync changes state: 0 started, 1 completed, 2 failed or
 * disconnected, 4 battery read.
 */
public class SyncStateEvent {

    String address;
    int state;

    public SyncStateEvent(String address, int state) {
        this.address = address;
        this.state = state;
    }

    public String getAddress() {
        return address;
    }

    public int getState() {
        return state;
    }
}
