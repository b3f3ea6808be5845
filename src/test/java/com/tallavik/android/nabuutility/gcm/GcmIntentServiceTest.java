/*
 * A GCM "revoke" push, sent while the app is signed in with the About screen open, must end the
 * session in all three places that hold it: the local flag, the stored user data and the stub
 * server's session table. The push goes through the app's broadcast receiver, which only starts
 * GcmIntentService. Robolectric does not run that service by itself, so the test builds it and
 * calls onHandleIntent directly.
 */
package com.tallavik.android.nabuutility.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.ForegroundTracker;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.about_app.ActivityAbout;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** A GCM push "revoke" signs the user out while the app is open. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each step below uses this test's application, so it is fetched before the tracker is
        // reset.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Clears the tracker's static instance, so that init is called with no instance left over
        // from an earlier test in the same JVM.
        Field tracker = ForegroundTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
        ForegroundTracker.init(app);
    }

    @Test
    public void aRevokePushWipesTheSessionAndOpensWelcome() {
        Accounts.signedIn(app);
        // The uid is read now because getUserData returns null once the revoke has run (asserted
        // below).
        String uid = PairingManager.getInstance().getUserData(app).GetRazerId();
        new Screens().open(new Intent(app, ActivityAbout.class));
        // Drains the activities and services started so far, so the getNext calls below return
        // only what the push causes.
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) { }

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "revoke");
        app.sendOrderedBroadcast(push.setPackage(app.getPackageName()), null);
        // Runs the receiver, which is queued on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The service is created and its handler called on this thread, so its work is done when
        // the asserts run.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);

        assertTrue(NabuPrefs.getBoolean2(app, "TOKEN_REVOKED"));
        assertNull(PairingManager.getInstance().getUserData(app));
        // The stub server has dropped every session that belonged to this uid.
        assertFalse(StubServer.state().copSessions.containsValue(uid));
        assertEquals(ActivityWelcome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
