/*
 * Immutable record of a GATT connection change for one device address, holding the status and new
 * state codes exactly as the caller supplied them.
 */
package com.tallavik.android.nabu.ble.event;

public class GattConnectionStateChangedEvent {
    private final int status;
    private final int newState;
    private final String address;

    /**
     * Argument order is address, then status, then new state, which differs from the field order.
     */
    public GattConnectionStateChangedEvent(String address, int status, int newState) {
        this.status = status;
        this.newState = newState;
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public int getNewState() {
        return newState;
    }

    @Override
    public String toString() {
        return "GattConnectionStateChangedEvent{" +
                ", mStatus=" + status +
                ", mNewState=" + newState +
                ", mAddress='" + address + '\'' +
                '}';
    }
}
