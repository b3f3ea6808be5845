/*
 * Declares the device operations a caller can request, each aimed at one device by its address
 * string and given an Android Context; the interface holds no behaviour, so what each call does
 * depends on the implementing class.
 */
package com.tallavik.android.nabu.controller.callbacks;

import android.content.Context;

import java.util.UUID;

public interface DeviceCommands {
    void removeDevice(Context c, String address);
    void renameDevice(Context c, String address, String newname);
    void sendData(Context c, String address, String tag, byte[] data);
    void subscribe(Context c, String address, UUID subscribeUuid);
    void pairDevice(Context c, String address, String key);
    void updateDevice(Context context, String address, String key);
    void resetDevice(Context context, String address, String key);
}
