/*
 * Reads a battery level, and for the second format a charging flag, from one of two payload
 * layouts chosen by the characteristic UUID.
 */
package com.tallavik.android.nabu.controller.event;

import com.tallavik.android.nabu.ble.util.BleUuids;

import java.util.UUID;

public class BatteryStatusReadSuccessEvent {

    String address;

    int batteryLevel;
    boolean charging;


    public BatteryStatusReadSuccessEvent(String address, UUID characteristic, byte[] data) {
        this.address = address;


        // For the BATTERY_LEVEL characteristic the level is byte 0 and charging stays false;
        // characteristic must be non-null for equals to be called.
        if (characteristic.equals(BleUuids.BATTERY_LEVEL))
        {
            this.batteryLevel = data[0];
        }
        else
        {
            // Any other characteristic is decoded only from exactly 6 bytes: level at byte 4,
            // charging when byte 5 equals 1; other lengths leave level 0 and not charging.
            if (data != null && data.length == 6) {
                this.batteryLevel = data[4];
                this.charging = (data[5] == 1);
            }
        }
    }


    public String getAddress() {
        return this.address;
    }


    public int getBatteryLevel() {
        return this.batteryLevel;
    }


    public boolean isCharging() {
        return this.charging;
    }


    @Override
    public String toString() {
        return "BatteryStatusReadSuccessEvent{" +
                "mAddress='" + address + '\'' +
                ", mBatteryLevel=" + batteryLevel +
                ", isCharging=" + charging +
                '}';
    }
}
