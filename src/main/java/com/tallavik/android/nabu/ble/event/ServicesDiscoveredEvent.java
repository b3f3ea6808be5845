package com.tallavik.android.nabu.ble.event;

/**
 * Posted by NewGattService with the band's address and the GATT status as given.
 */
public class ServicesDiscoveredEvent {
    private final String address;
    private final int status;

    public ServicesDiscoveredEvent(String address, int status) {
        this.address = address;
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ServicesDiscoveredEvent{" +
                "mAddress='" + address + '\'' +
                ", mStatus=" + status +
                '}';
    }
}
