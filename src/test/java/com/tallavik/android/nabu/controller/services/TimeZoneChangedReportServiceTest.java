/*
 * Sets a manual time zone and the IS_TIME_ZONE_CHANGED flag, then runs the report service twice.
 * In the first run the stub server's sessions are removed, so the report is rejected; the flag and
 * a stored history row both stay, and the service stops itself. After the sessions are restored,
 * the second run sends the zone and records it as reported. It sets INVALIDATE_DB_DATA and empties
 * the history, and after ten minutes of clock time the flag is cleared again and a server task run
 * is requested.
 */
package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;
import com.tallavik.synapsesdk.UserDataV7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The user's time zone is reported to the band service, then the local history is rebuilt. */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneChangedReportServiceTest {

    @Test
    public void reportsThePickedZoneClearsHistoryAndResyncsAfterARejectedTryChangesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        CloudRun.newProcess();
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        UserDataV7 user = PairingManager.getInstance().getUserData(app);
        // With auto time zone off, the zone set here is the one the service reports.
        user.SetAutoTimezone(false);
        user.SetTimezone("Pacific/Auckland");
        PairingManager.getInstance().setUserData(app, user);
        NabuPrefs.setBoolean(app, "IS_TIME_ZONE_CHANGED", true);
        // A single history row with a known timestamp; a latest timestamp of 0 later shows the
        // history was emptied.
        FitnessHistory day = new FitnessHistory();
        day.recordDate = day.timestamp = 1700000000000L;
        FitnessHistoryDao.getInstance(app).putHistoryList(Collections.singletonList(day));

        // the server rejects the session: nothing is cleared or marked as reported
        Map<String, String> sessions;
        // The sessions are copied and then cleared while holding the state's monitor, which makes
        // the server reject the session on the next call.
        synchronized (StubServer.state()) {
            sessions = new LinkedHashMap<>(StubServer.state().copSessions);
            StubServer.state().copSessions.clear();
        }
        TimeZoneChangedReportService failing = CloudRun.start(TimeZoneChangedReportService.class);
        // The service stops itself after the rejection, which is the only sign that it has
        // finished.
        CloudRun.await("rejected report", () -> shadowOf(failing).isStoppedBySelf());
        assertTrue(NabuPrefs.getBoolean2(app, "IS_TIME_ZONE_CHANGED"));
        assertEquals(1700000000000L, FitnessHistoryDao.getInstance(app).getLatestTimestamp());

        // Putting the saved sessions back lets the next run be accepted.
        synchronized (StubServer.state()) {
            StubServer.state().copSessions.putAll(sessions);
        }
        CloudRun.start(TimeZoneChangedReportService.class);
        CloudRun.await("time zone report", () -> !NabuPrefs.getBoolean2(app, "IS_TIME_ZONE_CHANGED"));
        assertEquals("Pacific/Auckland", account.timezone);
        assertEquals("Pacific/Auckland", NabuPrefs.getString2(app, "LAST_TIME_ZONE_REPORTED"));
        assertTrue(NabuPrefs.getBoolean2(app, "INVALIDATE_DB_DATA"));
        assertEquals(0L, FitnessHistoryDao.getInstance(app).getLatestTimestamp());

        // Advancing the clock ten minutes lets the delayed rebuild clear INVALIDATE_DB_DATA and
        // request ServerTaskService.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(NabuPrefs.getBoolean2(app, "INVALIDATE_DB_DATA"));
        assertTrue(CloudRun.requested(false).contains(ServerTaskService.class.getName()));
    }
}
