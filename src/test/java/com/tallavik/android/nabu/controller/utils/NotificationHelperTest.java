package com.tallavik.android.nabu.controller.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.views.splash.ActivitySplash;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;
import com.tallavik.synapsesdk.UserDataV7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notices a sync with the band leads to. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A band at 12% battery, synced, leads to the low-battery notice, which opens the app. */
    @Test
    public void lowBatteryIsNoticed() {
        StandInBand band = new StandInBand("C0:FF:EE:00:00:12", "03", "1234");
        band.battery = 12;
        PairedBand.synced(app, band);
        assertTrue(BandPhone.runUntil(10000, () -> shadowOf(tray).getNotification(1032) != null));
        assertEquals(ActivitySplash.class.getName(),
                shadowOf(shadowOf(tray).getNotification(1032).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** 9,500 steps on the band this minute, synced, are 500 short of the 10,000-step goal: the goal message says so. */
    @Test
    public void goalProgressIsNoticed() {
        StandInBand band = new StandInBand("C0:FF:EE:00:00:13", "03", "1234");
        PairedBand.pair(app, band);
        UserDataV7 user = PairingManager.getInstance().getUserData(app);
        user.SetPushNotification(true);
        PairingManager.getInstance().setUserData(app, user);
        // the minute nearest now: the sync takes a minute as the latest while it is at most 90 s old
        band.addMinute((System.currentTimeMillis() + 30000L) / 60000L * 60000L, 9500, 7000, 300, 1);
        PairedBand.sync(app, band);

        assertTrue(BandPhone.runUntil(60000, () -> shadowOf(tray).getNotification(1033) != null));
        Notification message = shadowOf(tray).getNotification(1033);
        assertTrue(shadowOf(message).getContentText().toString().contains("500"));
    }
}
