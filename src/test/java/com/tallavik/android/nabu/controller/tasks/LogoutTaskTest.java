/*
 * Drives sign-out from the main screen's drawer, end to end. A fresh account is signed in and
 * given one fitness record on the stub server. ActivityMain is then opened, and sign-out is tapped
 * and confirmed. The test then checks the next screen, the stub's copSessions, the account API and
 * PairingManager. Last, it signs a second account in on the same phone and checks that it reads no
 * fitness, which shows that nothing of the first user's data carries over. fitness() runs
 * FitnessApi's time-range fetch and waits on CloudRun for its callback.
 */
package com.tallavik.android.nabu.controller.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.db.models.NabuFitness;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Cloud;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * "Sign out" in the main screen's drawer ends the session on the server and locally, with the
 * user's OAuth token, then shows welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTaskTest {
    @Test
    public void signOutEndsTheSessionAndClearsTheUser() {
        Cloud.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Grants these permissions before ActivityMain is opened, so the screen already holds them
        // when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        String email = Accounts.signedIn(app);
        String id = StubServer.state().accountsByEmail.get(email).id;
        // Confirms a session exists for this account id before sign-out, so the later assertFalse
        // proves that the logout removed it.
        assertTrue(StubServer.state().copSessions.containsValue(id));
        // One hour ago, in seconds; this falls inside the last-day range that fitness() fetches.
        long t = System.currentTimeMillis() / 1000L - 3600L;
        // Locked on the state because the stub server reads it on its own threads.
        synchronized (StubServer.state()) {
            StubServer.state().accountsByEmail.get(email).fitness.put("B1\n" + t, new long[]{t, 1200, 15, 80, 900});
        }
        // One record is visible before logout, so the zero at the end can't come from a fetch that
        // never returns anything.
        assertEquals(1, fitness(app).length);

        Screens screens = new Screens().open(new Intent(app, ActivityMain.class));
        ((DrawerLayout) screens.current.findViewById(R.id.DrawerLayout)).openDrawer(Gravity.LEFT, false);
        screens.settle().tap(app.getString(R.string.sign_out));
        // Taps OK in the confirmation, then waits, with a two-second looper settle between checks,
        // until the main screen is finishing.
        screens.tap(app.getString(R.string.ok)).await(() -> screens.current.isFinishing() || screens.settle() == null);

        assertEquals(ActivityWelcome.class.getName(), screens.nextStarted().getComponent().getClassName());
        assertFalse(StubServer.state().copSessions.containsValue(id));
        assertFalse(ServiceLocator.getInstance().getAccountApi().isLoggedIn(app));
        assertNull(ServiceLocator.getInstance().getAccountApi().getCurrentUser(app));
        assertNull(PairingManager.getInstance().getUserData(app));

        // The next account signed in on the phone reads its own fitness, not the previous one's.
        Accounts.signIn(app, Accounts.register(true));
        // The new account has no records on the stub. A cache left over from the first user would
        // give 1 here.
        assertEquals(0, fitness(app).length);
    }

    /** The signed-in user's fitness records of the last day, as FitnessApi reads them. */
    private static NabuFitness[] fitness(Application app) {
        // A one-element array, so the anonymous callback can set the result while the local stays
        // final.
        NabuFitness[][] read = {null};
        // The range runs from 86400 seconds before now up to now, in epoch seconds.
        ServiceLocator.getInstance().getServiceProvider().getFitnessApi().fetchByTimeRange(app,
                System.currentTimeMillis() / 1000L - 86400L, System.currentTimeMillis() / 1000L, null, null, new Callback<NabuFitness[]>() {
                    @Override
                    public void onSuccess(NabuFitness[] response) {
                        read[0] = response;
                    }

                    @Override
                    public void onError(String message) {
                        throw new AssertionError(message);
                    }
                });
        // Polls until onSuccess has set the array.
        CloudRun.await("fitness", () -> read[0] != null);
        return read[0];
    }
}
