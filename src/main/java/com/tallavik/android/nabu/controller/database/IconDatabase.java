/*
 * Lazily creates one process-wide holder whose DeviceCommands is a BleCommandDispatcher built in
 * the constructor. getDeviceService hands every caller that same dispatcher.
 */
package com.tallavik.android.nabu.controller.database;

import com.tallavik.android.nabu.controller.ble.dispatch.BleCommandDispatcher;
import com.tallavik.android.nabu.controller.callbacks.DeviceCommands;

/**
 * Holds the one DeviceCommands instance through which BLE tasks reach the devices.
 */
public class IconDatabase {

    /**
     * Volatile makes the double-checked lock in getInstance work: a thread that reads a non-null
     * value also sees the fully constructed object.
     */
    private static volatile IconDatabase ourInstance;

    final DeviceCommands deviceService;

    private IconDatabase() {
        this.deviceService = new BleCommandDispatcher();
    }

    public static IconDatabase getInstance() {
        if (ourInstance == null) {
            synchronized (IconDatabase.class) {
                if (ourInstance == null) {
                    ourInstance = new IconDatabase();
                }
            }
        }
        return ourInstance;
    }

    public DeviceCommands getDeviceService() {
        return this.deviceService;
    }
}
