package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.controller.models.Badge;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.views.badges.ActivityBadges;
import com.tallavik.android.nabuutility.views.main.ActivityMainTest;
import com.tallavik.synapsesdk.UserDataV7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The distance-badge notification (G6), as SyncService starts it at the end of a sync. */
@RunWith(RobolectricTestRunner.class)
public class BadgeIntentServiceTest {

    @Test
    public void notifiesTheHighestEarnedBadgeOnceAndOnlyWithPushOn() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMainTest.signIn(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 420 km = 261 miles: the 250-mile badge
        ActivityMainTest.putDay(app, ActivityMainTest.daysAgo(app, 1), 500000, 420000, 20000, 3000);

        Robolectric.buildIntentService(BadgeIntentService.class, new Intent(app, BadgeIntentService.class)).create().handleIntent();
        assertEquals(0, shadowOf(notifications).size()); // push notifications are off for a new account

        UserDataV7 user = PairingManager.getInstance().getUserData(app);
        user.SetPushNotification(true); // as the profile settings save it
        PairingManager.getInstance().setUserData(app, user);
        Robolectric.buildIntentService(BadgeIntentService.class, new Intent(app, BadgeIntentService.class)).create().handleIntent();
        Notification shown = shadowOf(notifications).getNotification(1036);
        assertTrue(shadowOf(shown).getContentText().toString().contains("250"));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityBadges.class.getName(), open.getComponent().getClassName());
        assertEquals("250", ((Badge) open.getParcelableExtra("BADGES")).distance);

        notifications.cancelAll();
        Robolectric.buildIntentService(BadgeIntentService.class, new Intent(app, BadgeIntentService.class)).create().handleIntent();
        assertEquals(0, shadowOf(notifications).size());
    }
}
