/*
 * After the device boots, schedules the sync alarm again, but only when a device is selected; with
 * none, nothing is scheduled.
 */
package com.tallavik.android.nabuutility.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.prefs.AppUtils;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PairingManager.getInstance().getSelectedDevice(context) != null) {
            AppUtils.scheduleSyncAlarm(context);
        }
    }
}
