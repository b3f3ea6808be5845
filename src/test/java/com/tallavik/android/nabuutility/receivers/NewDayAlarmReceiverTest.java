/*
 * The main screen arms a daily alarm at the end of today for NewDayAlarmReceiver. Firing it while
 * the screen is stopped sets the NEW_DAY_MIDNIGHT_REACHED flag, and bringing the screen back
 * through restart, start and resume clears that flag. The alarm is found among all the scheduled
 * alarms by the class its saved intent targets.
 */
package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NewDayAlarmReceiverTest {

    /**
     * The main screen arms the midnight alarm (end of today, daily); when it fires, the new
     * day is flagged, and the main screen, back in front, resets its dashboard and clears the flag.
     */
    @Test
    public void midnightAlarmFlagsTheNewDayForTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        // Grants these permissions up front, so no permission request stops the main screen's
        // setup.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // The EULA is marked accepted, and isFirstRun is called once before the screen opens.
        NabuPrefs.setBoolean(app, "EULA_ACCEPT", true);
        CommonUtils.isFirstRun(app);
        Accounts.signedIn(app);
        // setup runs create, start and resume, which arm the alarm.
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ShadowAlarmManager.ScheduledAlarm midnight = null;
        // If several alarms target the receiver, the last one wins; if none does, midnight stays
        // null and the next assert throws.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (NewDayAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                midnight = alarm;
            }
        }
        assertEquals(DateTimeUtils.getTodayEnd(app), midnight.getTriggerAtMs());
        // 24 × 60 × 60 × 1000 gives 86,400,000 ms, so the alarm repeats daily.
        assertEquals(86400000L, midnight.getIntervalMs());

        // Pauses and stops the screen, so it is in the background when the alarm fires.
        main.pause().stop();
        midnight.operation.send();
        BandPhone.runUntil(200, () -> false);
        assertTrue(NabuPrefs.getBoolean2(app, "NEW_DAY_MIDNIGHT_REACHED"));

        // Back in front, the screen consumes the flag, so it reads false afterwards.
        main.restart().start().resume();
        assertFalse(NabuPrefs.getBoolean2(app, "NEW_DAY_MIDNIGHT_REACHED"));
    }
}
