/*
 * UUID constants built on the Bluetooth base UUID, each differing only in its leading 16-bit short
 * value.
 */
package com.tallavik.android.nabu.ble.util;

import java.util.UUID;

public class BleUuids {

    public static final UUID NABU_3A02_UUID = UUID.fromString("00003a02-0000-1000-8000-00805f9b34fb");
    public static final UUID NABU_3A03_UUID = UUID.fromString("00003a03-0000-1000-8000-00805f9b34fb");
    public static final UUID NABU_3A04_UUID = UUID.fromString("00003a04-0000-1000-8000-00805f9b34fb");
    public static final UUID NABU_3A01_UUID = UUID.fromString("00003a01-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that GattHelper.setNotification writes so that the remote device starts sending
     * notifications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_7706 = UUID.fromString("00007706-0000-1000-8000-00805f9b34fb");

    /**
     * Standard battery service and its level characteristic, which can be read with
     * GattHelper.readCharacteristic.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
