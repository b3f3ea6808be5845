/*
 * Drives the sign-in screen's forgot-password link under Robolectric against the stub server that
 * Cloud.start brings up, with Accounts.newProcess run before each test. setUp opens the sign-in
 * screen, and requestReset reopens it before every request, so each request starts from a fresh
 * sign-in screen. The one test first resets a registered address: it checks the success toast,
 * that the screen finishes and that the stub server recorded a reset mail. It then requests a
 * reset for a new address and expects the failure message, with the screen left open.
 */
package com.tallavik.android.nabuutility.views.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Cloud;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "Forgot password" on the sign-in screen sends a reset mail for the typed address. */
@RunWith(RobolectricTestRunner.class)
public class ActivityForgotPasswordTest {
    private Application app;
    private Screens screens;

    @Before
    public void setUp() {
        Cloud.start();
        Accounts.newProcess();
        app = RuntimeEnvironment.getApplication();
        screens = new Screens().open(new Intent(app, ActivitySignIn.class));
    }

    /**
     * Types the address on sign-in and follows the link, which has to open a further screen whose
     * etEmail already holds the same address; only then is the send button pressed.
     */
    private void requestReset(String email) {
        screens.open(new Intent(app, ActivitySignIn.class));
        ((TextView) screens.current.findViewById(R.id.etEmail)).setText(email);
        screens.current.findViewById(R.id.tvForgotPassword).performClick();
        assertTrue(screens.follow());
        assertEquals(email, ((TextView) screens.current.findViewById(R.id.etEmail)).getText().toString());
        screens.current.findViewById(R.id.btnSendResetEmail).performClick();
    }

    @Test
    public void theResetMailIsSentAndAnUnknownAddressIsRefused() {
        State.Account account = Accounts.register(true);
        requestReset(account.email);
        screens.await(() -> screens.current.isFinishing());
        assertEquals(app.getString(R.string.send_reset_email_successful_), ShadowToast.getTextOfLatestToast());
        // The stub server appends mails in order, so the last entry in its list is the one this
        // request just caused.
        State.Mail mail = StubServer.state().mails().get(StubServer.state().mails().size() - 1);
        assertEquals(account.email, mail.to);
        assertEquals("reset", mail.kind);

        // Accounts.newEmail gives an address that Accounts.register was not called with here, so
        // the server has no account for it.
        requestReset(Accounts.newEmail());
        screens.await(() -> screens.shows(app.getString(R.string.send_reset_email_is_not_successful_)));
        // A refused reset shows its message on the reset screen and leaves that screen open.
        assertTrue(!screens.current.isFinishing());
    }
}
