/*
 * Checks that a later cold start with an expired access token signs the user in again without
 * asking. setUp signs a fresh account in on the stub server, marks the EULA and first run as done,
 * writes the token expiry into the SDK prefs, and then clears the account singletons so the app
 * must start from prefs alone. The tests either launch the app through Screens and read the first
 * activity the splash starts, or fire the sync alarm. They then check the stub server's token list
 * and the LAST_TRY_AUTO_LOGIN_TIMESTAMP pref.
 */
package com.tallavik.android.nabu.controller.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tallavik.android.nabu.api.util.TokenStorage;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabuutility.receivers.AlarmReceiver;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Cloud;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.signin.ActivityUnverifiedAccount;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The session check at the start, with an expired token: silent auto-login and its routes. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTaskTest {
    private Application app;
    /**
     * The stub server's own record of the signed-in account; tests change it in place, so the next
     * sign-in the app attempts sees the changed state.
     */
    private State.Account account;

    @Before
    public void setUp() {
        // Must come first: it points Endpoints at the stub server before any sign-in request is
        // made.
        Cloud.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        String email = Accounts.signedIn(app);
        // The e-mail returned by signedIn is the key into the stub's account map.
        account = StubServer.state().accountsByEmail.get(email);
        // a later start of the app, after the access token has expired
        NabuPrefs.setBoolean(app, "EULA_ACCEPT", true);
        app.getSharedPreferences(app.getPackageName() + ".FirstRUN", Context.MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();
        app.getSharedPreferences("synapse_sdk", Context.MODE_PRIVATE).edit().putString("TOKEN_EXPIRY", "1").commit();
        // Runs after the sign-in on purpose: it drops the live session that signedIn cached in the
        // singletons. Without it, the app would skip the expired token stored in prefs.
        Accounts.newProcess();
    }

    /** Starts the app and returns the screen the splash opens. */
    private Intent start() {
        // The launcher activity is the splash, which does the session check before it starts the
        // next screen.
        Screens screens = new Screens().start();
        screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // nextStarted pops the intent from the shadow's queue, so a second start() in the same
        // test sees only the screen started by its own launch.
        return screens.nextStarted();
    }

    @Test
    public void anExpiredTokenSignsInAgainAndOpensMain() {
        // The count taken before the launch; a larger count afterwards shows that the stub issued
        // a new token, which means a real sign-in took place.
        int tokens = StubServer.state().accessTokens.size();
        assertEquals(ActivityMain.class.getName(), start().getComponent().getClassName());
        assertTrue(StubServer.state().accessTokens.size() > tokens);
        assertTrue(NabuPrefs.getLong2(app, "LAST_TRY_AUTO_LOGIN_TIMESTAMP") > 0);
    }

    @Test
    public void anUnverifiedLoginOpensUnverifiedAccountAndAChangedPasswordOpensWelcome() {
        account.verified = false;
        // Moves the creation time back past the stub's verification grace period plus one second.
        // For example, with a grace G, createdAt becomes (now − G − 1000), so the stub treats the
        // unverified account as out of grace.
        account.createdAt -= StubServer.state().verificationGraceMillis + 1000;
        Intent next = start();
        assertEquals(ActivityUnverifiedAccount.class.getName(), next.getComponent().getClassName());
        assertEquals(account.email, next.getStringExtra("EXTRA_EMAIL"));
        assertEquals(account.registrationKey, next.getStringExtra("SP_REGISTRATION_KEY"));

        // Verified again, but the password on the server no longer matches the stored one, so the
        // silent sign-in fails and the splash falls back to welcome.
        account.verified = true;
        account.password = "changed-elsewhere";
        assertEquals(ActivityWelcome.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void theSyncAlarmSignsInAgainAndStartsTheSync() {
        WearableDevice band = new WearableDevice();
        band.deviceId = "band-1";
        band.address = "AA:BB:CC:DD:EE:01";
        // A selected band gives the alarm's sync a device to work on.
        PairingManager.getInstance().selectDevice(app, band);
        // Calls onReceive directly instead of scheduling through AlarmManager.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        new Screens().await(() -> NabuPrefs.getLong2(app, "LAST_TRY_AUTO_LOGIN_TIMESTAMP") > 0);
        List<String> started = new ArrayList<>();
        // getNextStartedService pops each intent, so this loop drains every started service. Order
        // doesn't matter for the contains check.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        // The list is the failure message, so a failed run shows what was started instead.
        assertTrue(started.toString(), started.contains(SyncService.class.getName()));
    }
}
