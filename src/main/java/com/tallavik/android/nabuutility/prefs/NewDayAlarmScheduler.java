/*
 * Sets a daily repeating alarm that wakes the device and broadcasts to NewDayAlarmReceiver. It
 * first fires at startDate, a wall-clock time in epoch milliseconds.
 */
package com.tallavik.android.nabuutility.prefs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabuutility.receivers.NewDayAlarmReceiver;

import java.util.concurrent.TimeUnit;

public class NewDayAlarmScheduler {

    public void scheduleNewDayAlarm(Context context, long startDate) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long repeat = TimeUnit.DAYS.toMillis(1) ;

        // Shares request code 2 with the sync alarm but targets a different receiver, so the two
        // PendingIntents stay distinct.
        PendingIntent pi = PendingIntent.getBroadcast(context,2, new Intent(context,NewDayAlarmReceiver.class),0);

        am.setRepeating(AlarmManager.RTC_WAKEUP,startDate,repeat,pi);
    }
}
