/*
 * Forwards device commands to the GattServiceController returned by getInstance(), with one
 * controller call per DeviceCommands method and UUID strings turned into UUID objects on the way.
 * Each method optionally logs and then delegates, and the dispatcher keeps no per-device state of
 * its own.
 */
package com.tallavik.android.nabu.controller.ble.dispatch;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.controller.callbacks.DeviceCommands;
import com.tallavik.android.nabu.controller.utils.GattServiceController;

import java.util.UUID;

public class BleCommandDispatcher implements DeviceCommands {

    /**
     * Logging in every method depends on this flag, which starts false, so by default commands are
     * sent with no log output.
     */
    boolean debugEnabled = false;
    GattServiceController bleHelper;

    /**
     * Keeps the instance from GattServiceController.getInstance() and uses it for every later
     * call.
     */
    public BleCommandDispatcher () {
        bleHelper = GattServiceController.getInstance();
    }

    @Override
    public void subscribe(Context context, String mac, UUID serviceUuid) {
        if (debugEnabled) Logger.d("### Connecting... " + mac);
        bleHelper.connect(context, mac, serviceUuid);
    }

    @Override
    public void removeDevice(Context context, String mac) {
        if (debugEnabled) Logger.d("### Disconnecting... " + mac);
        bleHelper.close(context, mac);
    }

    /**
     * Issues a read on the given UUID, not a rename. This method and the ones after it need
     * serviceUuid to be a valid UUID string, because UUID.fromString throws
     * IllegalArgumentException otherwise and the controller is never called.
     */
    @Override
    public void renameDevice(Context context, String mac, String serviceUuid) {
        if (debugEnabled) Logger.d("### Reading... " + mac + " " + serviceUuid.toString());
        bleHelper.read(context, mac, UUID.fromString(serviceUuid));
    }

    @Override
    public void sendData(Context context, String mac, String serviceUuid, byte bytes[]) {
        if (debugEnabled) Logger.d("### Writing... " + mac + " uuid= " + serviceUuid.toString() + " data= " + ByteUtils.toHexString(bytes));
        bleHelper.write(context, mac, UUID.fromString(serviceUuid), bytes);
    }

    /**
     * Enables notifications on the UUID. The next two methods enable indications and disable
     * notifications.
     */
    @Override
    public void pairDevice(Context context, String mac, String serviceUuid) {
        if (debugEnabled) Logger.d("### Enable Notification... " + mac + " uuid= " + serviceUuid.toString());
        bleHelper.enableNotify(context, mac, UUID.fromString(serviceUuid));
    }

    @Override
    public void updateDevice(Context context, String mac, String serviceUuid) {
        if (debugEnabled) Logger.d("### Enable Indication... " + mac + " uuid= " + serviceUuid.toString());
        bleHelper.enableIndication(context, mac, UUID.fromString(serviceUuid));
    }

    @Override
    public void resetDevice(Context context, String mac, String serviceUuid) {
        if (debugEnabled) Logger.d("### Disable Notification... " + mac + " uuid= " + serviceUuid.toString());
        bleHelper.disableNotify(context, mac, UUID.fromString(serviceUuid));
    }
}
