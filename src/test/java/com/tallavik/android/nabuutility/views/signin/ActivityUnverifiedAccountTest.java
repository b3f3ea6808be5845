/*
 * Opens the unverified-account screen directly with the address and registration key extras that
 * sign-in passes, taps resend, and waits for the email_sent toast. It then checks that the stub
 * server's newest mail is a verify mail to that address carrying the same key. The account is
 * registered unverified, and the stub cloud is started fresh with Accounts.newProcess before the
 * test.
 */
package com.tallavik.android.nabuutility.views.signin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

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

/** The unverified-account screen, as sign-in and the splash open it, resends the verification mail. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUnverifiedAccountTest {
    @Before
    public void setUp() {
        Cloud.start();
        Accounts.newProcess();
    }

    @Test
    public void resendSendsTheVerificationMailAgain() {
        Application app = RuntimeEnvironment.getApplication();
        State.Account account = Accounts.register(false);
        Intent intent = new Intent(app, ActivityUnverifiedAccount.class)
                .putExtra("EXTRA_EMAIL", account.email).putExtra("SP_REGISTRATION_KEY", account.registrationKey);
        Screens screens = new Screens().open(intent);
        screens.current.findViewById(R.id.tvResend).performClick();
        // Waits on the toast text, since resending does not close the screen.
        screens.await(() -> app.getString(R.string.email_sent).equals(ShadowToast.getTextOfLatestToast()));
        State.Mail mail = StubServer.state().mails().get(StubServer.state().mails().size() - 1);
        assertEquals(account.email, mail.to);
        assertEquals("verify", mail.kind);
        // The mail must carry the same registration key that the screen was opened with.
        assertEquals(account.registrationKey, mail.key);
    }
}
