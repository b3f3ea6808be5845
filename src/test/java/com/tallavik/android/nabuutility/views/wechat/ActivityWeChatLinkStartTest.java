/*
 * Covers the two ways a first WeChat login gets an e-mail account. Signing in to an existing
 * account merges that account into the WeChat login. Creating a new account adds an e-mail login
 * that signs in to the WeChat account. Each test feeds the stub server a code that maps to a union
 * id, opens what WXEntryActivityTest's callback starts and drives the link-start screen. Some
 * child screens are driven in a separate Screens, and for sign-in the result is handed back to
 * link-start by hand. Helpers poll the main looper with simulated time passing, because steps of
 * these flows are posted with delays.
 */
package com.tallavik.android.nabuutility.views.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.RegisterPushServicesService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Cloud;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.signin.ActivitySignIn;
import com.tallavik.android.nabuutility.views.signup.ActivitySignUpTest;
import com.tallavik.android.nabuutility.wxapi.WXEntryActivityTest;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A first WeChat login is linked to the user's e-mail account by signing in to it, or gets one created. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWeChatLinkStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper, with time passing, until the condition holds. */
    private static void awaitWithTime(Screens screens, BooleanSupplier done) {
        screens.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return done.getAsBoolean();
        });
    }

    /**
     * Waits, with time passing, until an activity start is queued, then removes that intent from
     * the queue and returns it.
     */
    private Intent nextScreen(Screens screens) {
        awaitWithTime(screens, () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x.Listener");
        Accounts.newProcess();
    }

    @Test
    public void signingInToTheEmailAccountMergesItIntoTheWeChatLoginAndEntersMain() {
        // A verified e-mail account with profile values that must survive the merge, and a WeChat
        // code that the server maps to a new union id for it.
        State.Account mail = Accounts.register(true);
        mail.profile.put("FirstName", "Ada");
        mail.profile.put("fitnessInfo/height", "175");
        mail.profile.put("fitnessInfo/weight", "68");
        StubServer.state().wechatCodes.put("code-new-" + mail.id, "union-new-" + mail.id);

        Screens screens = new Screens().open(WXEntryActivityTest.weChatCallsBack(app, "code-new-" + mail.id));
        // The WeChat callback screen starts the next screen, and that must be the link-start
        // screen.
        screens.open(nextScreen(screens));
        assertTrue(screens.current instanceof ActivityWeChatLinkStart);
        Activity linkStart = screens.current;

        linkStart.findViewById(R.id.btnLogin).performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySignIn.class.getName(), signIn.getComponent().getClassName());
        // Sign-in runs in its own Screens so that link-start stays the activity that receives the
        // result.
        Screens signInScreen = new Screens().open(signIn);
        ((TextView) signInScreen.current.findViewById(R.id.etEmail)).setText(mail.email);
        ((TextView) signInScreen.current.findViewById(R.id.etPassword)).setText(Accounts.PASSWORD);
        signInScreen.current.findViewById(R.id.btnSignIn).performClick();
        awaitWithTime(signInScreen, () -> signInScreen.current.isFinishing());
        // Sign-in finishes with RESULT_OK, which link-start expects back.
        assertEquals(Activity.RESULT_OK, shadowOf(signInScreen.current).getResultCode());

        // Drains the queued activity and service starts that sign-in left behind, so the reads
        // below see only what link-start starts. The loop ends only when one pass finds both
        // queues empty.
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) { }
        // Hands sign-in's OK result to link-start, as if sign-in had returned it.
        shadowOf(linkStart).receiveResult(signIn, Activity.RESULT_OK, null);
        assertEquals(ActivityMain.class.getName(), nextScreen(screens).getComponent().getClassName());
        assertEquals(RegisterPushServicesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(NabuPrefs.getBoolean2(app, "WECHAT_LOGIN"));
        // The account the WeChat code resolves to must be the same object as the e-mail account,
        // which shows that the two were merged.
        State.Account linked = StubServer.state().accountForWeChatCode("code-new-" + mail.id);
        assertEquals(linked, StubServer.state().accountsByEmail.get(mail.email));
        assertEquals("Ada", PairingManager.getInstance().getUserData(app).GetFirstName());
        assertEquals("175", linked.profile.get("fitnessInfo/height"));
        assertEquals("68", linked.profile.get("fitnessInfo/weight"));
    }

    @Test
    public void creatingAnAccountAddsAnEmailLoginThatSignsInToTheWeChatAccountOnAnotherPhone() {
        // Only this test starts the cloud, before creating a new code for a WeChat user with no
        // account.
        Cloud.start();
        String code = State.newId("code-");
        StubServer.state().wechatCodes.put(code, "union-" + code);
        Screens screens = new Screens().open(WXEntryActivityTest.weChatCallsBack(app, code));
        screens.open(nextScreen(screens));
        screens.current.findViewById(R.id.btnCreateRazerId).performClick();
        Screens signUp = new Screens().open(shadowOf(app).getNextStartedActivity());
        // Reuses the sign-up test's two-page fill on the sign-up screen that link-start started.
        ActivitySignUpTest.fill(signUp, Accounts.newEmail(), Accounts.PASSWORD);
        awaitWithTime(signUp, () -> signUp.current.isFinishing());

        State.Account weChat = StubServer.state().accountForWeChatCode(code);
        // A new process with a fresh sign-in stands for another phone; signing in there must load
        // the WeChat account's id.
        Accounts.newProcess();
        Accounts.signIn(app, weChat);
        assertEquals(weChat.id, PairingManager.getInstance().getUserData(app).GetRazerId());
    }
}
