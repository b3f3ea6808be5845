/*
 * Records in the NabuPrefs flag NEW_DAY_MIDNIGHT_REACHED that midnight has passed, then posts a
 * LongValue of 0 on the event bus for subscribers.
 */
package com.tallavik.android.nabuutility.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.LongValue;

public class NewDayAlarmReceiver  extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NabuPrefs.setBoolean(context, "NEW_DAY_MIDNIGHT_REACHED", true);
        LongValue longValue = new LongValue(0L);
        EventBusWrapper.getInstance().postEvent(longValue);
    }
}
