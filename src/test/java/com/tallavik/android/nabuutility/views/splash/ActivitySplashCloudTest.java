/*
 * A signed-in start of the splash with BLE present and the EULA already accepted, against the stub
 * server. The stub account holds three bands, one of them without a MAC address. The test waits
 * for the splash to start its next activity, then checks that ActivityMain was started. It also
 * checks that the paired list holds only the two bands with addresses, in order, with the first
 * one selected. Last, it drains the queue of started services and looks for the server task, goal
 * sync and settings services.
 */
package com.tallavik.android.nabuutility.views.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SettingsService;
import com.tallavik.android.nabu.controller.services.SyncGoalService;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A signed-in start restores the band list from the cloud, then syncs history and opens main. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashCloudTest {

    @Test
    public void signedInStartRestoresTheBandsFromTheCloudAndOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        // CloudRun.newProcess is called here before the app signs in and the splash starts.
        CloudRun.newProcess();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        // This band has a null MAC address, and the assertion below expects it to be left out of
        // the paired list.
        band(account, "B-incomplete", null);
        band(account, "B-one", "AA:BB:CC:DD:EE:01");
        band(account, "B-two", "AA:BB:CC:DD:EE:02");
        // With EULA_ACCEPT set, the splash does not stop at the EULA, as ActivitySplashTest shows.
        NabuPrefs.setBoolean(app, "EULA_ACCEPT", true);
        CommonUtils.isFirstRun(app);

        Screens screens = new Screens().start();
        // Waits until any activity start is queued, peeking so that nextStarted can still read it
        // below.
        screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(ActivityMain.class.getName(), screens.nextStarted().getComponent().getClassName());
        List<String> ids = new ArrayList<>();
        for (WearableDevice d : PairingManager.getInstance().getPairedDevices(app)) {
            ids.add(d.deviceId);
        }
        // Only the two bands with MAC addresses are kept, in this order, and the first of them is
        // the selected key.
        assertEquals("[B-one, B-two]", ids.toString());
        assertEquals("B-one", PairingManager.getInstance().getSelectedKey(app));
        List<String> started = new ArrayList<>();
        // Each getNextStartedService call removes one intent, so the loop drains the queue until
        // it returns null.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(ServerTaskService.class.getName()));
        assertTrue(started.contains(SyncGoalService.class.getName()));
        assertTrue(started.contains(SettingsService.class.getName()));
    }

    /**
     * Builds a stub-server band for the account. The mac argument may be null to make a band
     * without an address. The band is put into the account's map while holding the monitor of
     * StubServer.state(), so the write does not interleave with other code that synchronizes on
     * that object.
     */
    private static void band(State.Account account, String id, String mac) {
        State.Band band = new State.Band();
        band.bandId = id;
        band.model = "03";
        band.passcode = "1234";
        band.macAddress = mac;
        band.serialNo = "SN" + id;
        band.hardwareVersion = "1.0";
        band.firmwareVersion = "2.1.0";
        synchronized (StubServer.state()) {
            account.bands.put(id, band);
        }
    }
}
