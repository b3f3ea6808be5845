package com.tallavik.android.nabu.controller.event;

/**
 * A band's fitness data has been stored up to a record no older than 90 s, so the band has
 * caught up. The timestamp is that record's, in seconds. Posted by DataPersistanceService;
 * SyncService waits for it after asking the band for its data.
 */
public class RecentFitnessEvent {

    String address;
    String deviceId;
    long timestamp;

    public RecentFitnessEvent(String address, String deviceId, long timestamp) {
        this.address = address;
        this.deviceId = deviceId;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
