package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.services.FitnessUploadService;
import com.tallavik.android.nabu.controller.services.TimeZoneChangedReportService;
import com.tallavik.android.nabu.controller.services.UploadPendingHandshakeService;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** F8 (with L3 and E3's server half): a returning network resumes the work left pending while offline. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateChangeReceiverTest {

    @Test
    public void aReturningNetworkResumesPendingWorkAndUploadsAtMostOnceAMinute() {
        Application app = RuntimeEnvironment.getApplication();
        CloudRun.newProcess();
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        synchronized (StubServer.state()) {
            account.fitness.put("B1\n1700000000", new long[]{1700000000L, 10, 1, 5, 7});
        }
        NabuPrefs.setBoolean(app, "IS_TIME_ZONE_CHANGED", true);
        NabuPrefs.setString(app, "Hand_SHAKE_LIST", "[{\"band_id_1\":\"B1\",\"band_id_2\":\"B7\"}]");
        NabuPrefs.setBoolean(app, "INVALIDATE_DB_DATA", true);
        NabuPrefs.setBoolean(app, "CACHED_DATA_MIGRATION", true);
        CloudRun.requested(false);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = CloudRun.requested(false);
        assertTrue(started.toString(), started.containsAll(Arrays.asList(TimeZoneChangedReportService.class.getName(),
                UploadPendingHandshakeService.class.getName(), ServerTaskService.class.getName(),
                FitnessUploadService.class.getName())));
        assertFalse(NabuPrefs.getBoolean2(app, "INVALIDATE_DB_DATA"));
        CloudRun.await("migration request", () -> !NabuPrefs.getBoolean2(app, "CACHED_DATA_MIGRATION"));
        assertEquals(1, account.migrateState);
        assertTrue(NabuPrefs.getLong2(app, "DOWNLOAD_MIGRATED_DATA") > System.currentTimeMillis());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CloudRun.requested(false).contains(FitnessUploadService.class.getName()));
    }
}
