/*
 * Starts PulseService when at least one device is paired and at least one stored NabuSettings has
 * Pulse equal to 1. Otherwise it calls PulseAlarmScheduler.setPulseAlarm with false.
 */
package com.tallavik.android.nabuutility.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.PulseService;
import com.tallavik.android.nabuutility.prefs.PulseAlarmScheduler;

import java.util.ArrayList;

public class PulseAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isHasOptionToPulse = false;
        // With no paired devices the settings are never read, so the flag stays false.
        if(PairingManager.getInstance().getPairedDevices(context)!=null && PairingManager.getInstance().getPairedDevices(context).size()>0) {
            try {
                ArrayList<NabuSettings> settingsList = AvroStore.getInstance(context).load(new NabuSettings());
                if (settingsList != null && settingsList.size() > 0) {
                    for (NabuSettings setting : settingsList) {
                        if (setting.Pulse == 1) {
                            isHasOptionToPulse = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isHasOptionToPulse) {
            Logger.e("PulseAlarmReceiver: Start Pulse Service");
            context.startService(new Intent(context, PulseService.class));
        } else {
            PulseAlarmScheduler.setPulseAlarm(context, false);
        }
    }
}
