/*
 * Carries the devices found by one scan, in the order the scan service sorted them, to bus
 * subscribers.
 */
package com.tallavik.android.nabu.ble.event;

import com.tallavik.android.nabu.base.model.WearableDevice;

import java.util.List;

public class BLEScanCompletedEvent {
    private List<WearableDevice> wearableDevices = null;

    /**
     * The list is stored as given; the scan service passes null when nothing was found, so
     * subscribers must check for it.
     */
    public BLEScanCompletedEvent(List<WearableDevice> devices) {
        this.wearableDevices = devices;
    }

    public List<WearableDevice> getWearableDevices() {
        return wearableDevices;
    }

    @Override
    public String toString() {
        return "BLEScanCompletedEvent{" +
                "wearableDevices=" + wearableDevices +
                '}';
    }
}
