/*
 * Runs the push-registration service after sign-in and waits until the stub server holds two
 * device tokens for the account: one marked "Google Play" with the GCM id and one marked "baidu"
 * with the stored Baidu id. Advancing the main looper clock then lets the later revoke step run,
 * which sets REVOKE_API_CALLED. A second account then signs in on the same phone, and the service
 * runs again. The same two ids end up under the new account, and the first account's list is left
 * empty.
 */
package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.List;

/**
 * After sign-in the app registers with GCM and Baidu push, then revokes this phone's stale
 * registrations, which go to the account signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegisterPushServicesServiceTest.PlayServicesOnThePhone.class)
public class RegisterPushServicesServiceTest {

    /** The phone has Google Play services (the host's part). */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesOnThePhone {
        /**
         * Reports Play services as present, so the service takes its GCM path under Robolectric.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void registersBothPushIdsThenMovesThemToTheNextAccountSignedInOnThePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = Accounts.signedIn(app);
        List<String[]> tokens = StubServer.state().accountsByEmail.get(email).deviceTokens;

        // The command is delivered with flags 0 and start id 1, as a first start would be.
        Robolectric.buildService(RegisterPushServicesService.class).create().startCommand(0, 1);
        // Screens is used here only as a poller; the same instance is reused for the later waits.
        Screens screens = new Screens().await(() -> tokens.size() == 2);
        // The GCM id the service stored must be the one that registering with the same sender id
        // returns.
        assertEquals(GoogleCloudMessaging.getInstance(app).register("YOUR_GCM_SENDER_ID"),
                tokens.stream().filter(t -> t[1].equals("Google Play")).findFirst().get()[0]);
        assertEquals(NabuPrefs.getString2(app, "BAIDU_REG_ID"),
                tokens.stream().filter(t -> t[1].equals("baidu")).findFirst().get()[0]);
        // The revoke step runs only after a delay; advancing the clock by 30 s lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        screens.await(() -> NabuPrefs.getBoolean2(app, "REVOKE_API_CALLED"));

        // Sign-out sets the flag back; the next account signs in on the phone, which holds both ids.
        NabuPrefs.setBoolean(app, "REVOKE_API_CALLED", false);
        State.Account next = Accounts.register(true);
        Accounts.signIn(app, next);
        Robolectric.buildService(RegisterPushServicesService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        screens.await(() -> NabuPrefs.getBoolean2(app, "REVOKE_API_CALLED"));
        // The first account's token list is the live server list, so an empty list shows the ids
        // were moved away from it.
        assertTrue(tokens.isEmpty());
        assertEquals(2, next.deviceTokens.size());
    }
}
