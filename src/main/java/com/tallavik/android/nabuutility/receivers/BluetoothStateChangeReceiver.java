/*
 * Keeps sync and BLE work in step with the Bluetooth adapter. Turning off clears pending
 * addresses, stops the sync and BLE services, resets the sync-in-progress flag and cancels the
 * sync and pulse alarms. Turning on starts those services, schedules the sync alarm and re-enables
 * the pulse alarm when the settings ask for it. Each handled state is also posted on the event bus
 * as an IntValue. Other states, including STATE_TURNING_ON, do nothing.
 */
package com.tallavik.android.nabuutility.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.service.NewGattService;
import com.tallavik.android.nabu.controller.holders.IntValue;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskService;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.prefs.PulseAlarmScheduler;

public class BluetoothStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra gives BluetoothAdapter.ERROR, which matches no case and so does
            // nothing.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            switch (state) {
                case BluetoothAdapter.STATE_OFF: {
                    Logger.e("BluetoothStateChangeReceiver: Bluetooth STATE OFF");
                    // Pending addresses are cleared before the state is posted, so listeners of
                    // the event already see no pending devices.
                    PairingManager.getInstance().getPendingAddresses().clear();
                    EventBusWrapper.getInstance().postEvent(new IntValue(state));
                    context.stopService(new Intent(context, SyncService.class));
                    context.stopService(new Intent(context, NewGattService.class));
                    context.stopService(new Intent(context, BLETaskService.class));
                    // Reset so that a sync cut off by the adapter going down is not left marked as
                    // running.
                    NabuPrefs.setBoolean(context, "SYNC_IN_PROGRESS", false);
                    AppUtils.cancelSyncAlarm(context);
                    PulseAlarmScheduler.setPulseAlarm(context, false);
                }
                break;
                case BluetoothAdapter.STATE_TURNING_OFF: {
                    Logger.e("BluetoothStateChangeReceiver: Bluetooth STATE TURNING OFF");
                    // Only the state is posted here; the teardown waits for STATE_OFF.
                    EventBusWrapper.getInstance().postEvent(new IntValue(state));
                }
                break;
                case BluetoothAdapter.STATE_ON: {
                    Logger.e("BluetoothStateChangeReceiver: Bluetooth STATE ON");
                    context.startService(new Intent(context, NewGattService.class));
                    context.startService(new Intent(context, BLETaskService.class));
                    context.startService(new Intent(context, SyncService.class));
                    EventBusWrapper.getInstance().postEvent(new IntValue(state));
                    AppUtils.scheduleSyncAlarm(context);
                    try {
                        NabuSettings nabuSettings = NabuSettingsManager.getInstance().getSettings(context);
                        // Only a Pulse value of 1 turns the pulse alarm back on; other values or a
                        // missing settings object leave it as it is.
                        if (nabuSettings != null && nabuSettings.Pulse == 1) {
                            PulseAlarmScheduler.setPulseAlarm(context, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }
}
