/*
 * Starts or stops a 30-second repeating wake-up alarm that broadcasts to PulseAlarmReceiver,
 * depending on whether a device is connected.
 */
package com.tallavik.android.nabuutility.prefs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabuutility.receivers.PulseAlarmReceiver;

import java.util.Date;

public class PulseAlarmScheduler {
    static public void setPulseAlarm(Context context, boolean isConnected) {
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for request code 3. The same
        // intent is then used either to schedule the alarm or to cancel it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 3, new Intent(context, PulseAlarmReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isConnected) {
            Logger.e("Create Pulse Alarm Service");
            // First fires 30 s from now, then every 30 s.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, new Date().getTime() + 30000,
                    30000, pi);
        } else {
            Logger.e("Remove Pulse Alarm Service");
            alarm.cancel(pi);
        }
    }
}
