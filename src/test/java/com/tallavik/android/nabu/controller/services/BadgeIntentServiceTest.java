/*
 * Checks the distance badge notice in two ways. The first test runs a full band sync, and the
 * second starts the badge service directly on stored day totals. Each test turns on push
 * notifications in the stored user data, then waits for tray notification 1036. It then reads the
 * badge carried in the notification's content intent.
 */
package com.tallavik.android.nabu.controller.services;

import static com.tallavik.android.nabuutility.views.main.ActivityMainTest.daysAgo;
import static com.tallavik.android.nabuutility.views.main.ActivityMainTest.putDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.controller.models.Badge;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.views.badges.ActivityBadges;
import com.tallavik.android.nabuutility.views.main.ActivityMainTest;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;
import com.tallavik.synapsesdk.UserDataV7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeIntentServiceTest {

    /**
     * The band walked 420 km yesterday (261 miles); the sync reads that day back, and at its
     * end the 250-mile badge is noticed, opening the badges screen.
     */
    @Test
    public void theSyncEndsWithTheEarnedBadge() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:36", "03", "1234");
        PairedBand.pair(app, band);
        UserDataV7 user = PairingManager.getInstance().getUserData(app);
        // Push notifications are switched on and saved back, since the test waits for the badge
        // notice in the tray.
        user.SetPushNotification(true);
        PairingManager.getInstance().setUserData(app, user);
        // the minute nearest now, which ends the sync's wait for data, and seven minutes of 60 km yesterday
        long now = (System.currentTimeMillis() + 30000L) / 60000L * 60000L;
        band.addMinute(now, 100, 70, 5, 1);
        for (int i = 1; i <= 7; i++) {
            // Yesterday gets seven minutes starting one minute after now minus a day, each with
            // distance 60000. That totals 420000, the 420 km above, which is over 250 miles.
            band.addMinute(now - 86400000L + i * 60000L, 100, 60000, 5, 1);
        }
        PairedBand.sync(app, band);

        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // runUntil returns true only if notification 1036 appears within 60 s, so a missing notice
        // fails here rather than with a null below.
        assertTrue(BandPhone.runUntil(60000, () -> shadowOf(tray).getNotification(1036) != null));
        // The PendingIntent's saved intent shows which screen the notice opens and the badge it
        // carries.
        Intent open = shadowOf(shadowOf(tray).getNotification(1036).contentIntent).getSavedIntent();
        assertEquals(ActivityBadges.class.getName(), open.getComponent().getClassName());
        assertEquals("250", ((Badge) open.getParcelableExtra("BADGES")).distance);
    }

    /** A total of 18 miles earns no badge, and a later 87 miles gives the 50-mile notice. */
    @Test
    public void noBadgeIsNoticedBelowFiftyMiles() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMainTest.signIn(app);
        UserDataV7 user = PairingManager.getInstance().getUserData(app);
        user.SetPushNotification(true);
        PairingManager.getInstance().setUserData(app, user);
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A day with distance 29000, which the test reads as 18 miles, is below every badge, so no
        // notice may follow.
        putDay(app, daysAgo(app, 2), 40000, 29000, 2000, 300);
        app.startService(new Intent(app, BadgeIntentService.class));
        // The wait is for the service to have started and then gone away. The null check below
        // then runs after the service finished, not before it ran.
        assertTrue(BandPhone.runUntil(10000, () -> BandPhone.started().contains("BadgeIntentService")
                && BandPhone.service(BadgeIntentService.class) == null));
        assertNull(shadowOf(tray).getNotification(1036));

        // With the earlier day, the total distance becomes 29000 + 111000 = 140000, about 87
        // miles. That passes 50 but not a higher mark.
        putDay(app, daysAgo(app, 1), 150000, 111000, 9000, 900);
        app.startService(new Intent(app, BadgeIntentService.class));
        assertTrue(BandPhone.runUntil(10000, () -> shadowOf(tray).getNotification(1036) != null));
        Intent open = shadowOf(shadowOf(tray).getNotification(1036).contentIntent).getSavedIntent();
        assertEquals("50", ((Badge) open.getParcelableExtra("BADGES")).distance);
    }
}
