/*
 * A Baidu push message carrying a "revoke" action, received while the app is signed in with the
 * About screen open, wipes the session. It clears the local flag, the stored user data and the
 * stub server's session, then starts the welcome screen. Unlike the GCM path, no service step is
 * driven by hand: the broadcast and a looper idle are enough.
 */
package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.ForegroundTracker;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.about_app.ActivityAbout;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Through Baidu push: a "revoke" message signs the user out while the app is open. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPushMessageReceiverTest {

    /**
     * The test resets the foreground tracker itself, so it has no setUp.
     */
    @Test
    public void aRevokeMessageWipesTheSessionAndOpensWelcome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the tracker's static instance, so that init is called with no instance left from
        // an earlier test in the same JVM.
        Field tracker = ForegroundTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
        ForegroundTracker.init(app);
        Accounts.signedIn(app);
        // The uid is read before the revoke, because the user data becomes null afterwards.
        String uid = PairingManager.getInstance().getUserData(app).GetRazerId();
        new Screens().open(new Intent(app, ActivityAbout.class));
        // Drains the started activities, so the assert at the end sees only the one the message
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        // The message is a JSON string under "message", with "method" set to onMessage.
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(app.getPackageName())
                .putExtra("method", "onMessage").putExtra("message", "{\"action\":\"revoke\"}"));
        // Runs the receiver, which is queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NabuPrefs.getBoolean2(app, "TOKEN_REVOKED"));
        assertNull(PairingManager.getInstance().getUserData(app));
        assertFalse(StubServer.state().copSessions.containsValue(uid));
        assertEquals(ActivityWelcome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
