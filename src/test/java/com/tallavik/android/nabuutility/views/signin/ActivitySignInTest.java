/*
 * Signs in through the sign-in screen against the stub server and checks both outcomes. A good
 * login stores the user in PairingManager and starts ActivityMain. A bad password shows the
 * server's message and stores nothing. An unverified account whose grace period has run out starts
 * ActivityUnverifiedAccount with its registration key, while the sign-in screen stays open. setUp
 * starts the cloud, grants the runtime permissions and lists a notification listener for this
 * package before the first screen opens, so these are in place before the sign-in path runs.
 */
package com.tallavik.android.nabuutility.views.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Cloud;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in with e-mail and password from ActivitySignIn, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySignInTest {
    private Application app;
    private Screens screens;

    @Before
    public void setUp() {
        Cloud.start();
        Accounts.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/x.Listener");
        screens = new Screens().open(new Intent(app, ActivitySignIn.class));
    }

    /**
     * Fills the two fields of whatever screen is current and presses sign in; it does not wait for
     * the result, so each caller awaits its own outcome.
     */
    private void signIn(String email, String password) {
        ((TextView) screens.current.findViewById(R.id.etEmail)).setText(email);
        ((TextView) screens.current.findViewById(R.id.etPassword)).setText(password);
        screens.current.findViewById(R.id.btnSignIn).performClick();
    }

    @Test
    public void signInStoresTheUserAndOpensMain() {
        State.Account account = Accounts.register(true);
        signIn(account.email, Accounts.PASSWORD);
        // The wait ends once the sign-in screen is finishing or screens.settle() returns null,
        // whichever comes first.
        screens.settle().await(() -> screens.current.isFinishing() || screens.settle() == null);
        assertEquals(ActivityMain.class.getName(), screens.nextStarted().getComponent().getClassName());
        // The stored user data lists the signed-in address as its first e-mail login, at index 0.
        assertEquals(account.email, PairingManager.getInstance().getUserData(app).GetEmailLogin(0).Login);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndAnExpiredUnverifiedLoginOpensUnverifiedAccount() {
        State.Account account = Accounts.register(true);
        signIn(account.email, "wrong-password");
        screens.await(() -> screens.shows("The login ID or password is incorrect."));
        // After a rejected password, PairingManager has no user data for the app.
        assertTrue(PairingManager.getInstance().getUserData(app) == null);

        State.Account unverified = Accounts.register(false);
        // Moves the creation time back by the server's grace period plus one second. With a grace
        // of G ms, createdAt becomes createdAt − G − 1000, just past the limit.
        unverified.createdAt -= StubServer.state().verificationGraceMillis + 1000;
        signIn(unverified.email, Accounts.PASSWORD);
        screens.waitForScreen(15000);
        Intent next = screens.nextStarted();
        assertEquals(ActivityUnverifiedAccount.class.getName(), next.getComponent().getClassName());
        // The registration key reaches the next screen as the SP_REGISTRATION_KEY extra, which
        // ActivityUnverifiedAccountTest also supplies.
        assertEquals(unverified.registrationKey, next.getStringExtra("SP_REGISTRATION_KEY"));
        assertFalse(screens.current.isFinishing());
    }
}
