/*
 * Checks DeviceDataUtils.syncWithServer against the stub server. The stub holds three days of
 * fitness minutes and one night across local midnight. The phone already holds the oldest minute
 * and has an expired token stored. The sync only asks for ServerTaskService, so the test starts
 * that service through CloudRun. It then waits until all four DAOs (fitness history, sleep
 * history, fitness details and sleep details) hold data. Finally it checks the stored values, the
 * day the night is filed under, that Crashlytics logged nothing, and that the token was renewed.
 */
package com.tallavik.android.nabu.controller.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.api.models.Token;
import com.tallavik.android.nabu.api.util.TokenStorage;
import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.dao.ServerFitnessDao;
import com.tallavik.android.nabu.base.db.dao.SleepDetailsDao;
import com.tallavik.android.nabu.base.db.dao.SleepHistoryDao;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.TimeZone;

/** The sync with the server fetches fitness and sleep details and histories of several days into the local database. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataUtilsTest {

    @Test
    public void syncWithServerStoresTheCloudHistoryAndDetailsRenewingAnExpiredToken() {
        Application app = RuntimeEnvironment.getApplication();
        // Resets CloudRun's record of requested and running services from earlier tests.
        CloudRun.newProcess();
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        // Two days back, floored to a multiple of 900 s. For example, 1000000 gives 1111 × 900 =
        // 999900.
        long t = (System.currentTimeMillis() / 1000L - 2 * 86400L) / 900L * 900L;
        // The account time zone's offset at t, converted from milliseconds to seconds.
        long zone = TimeZone.getTimeZone(account.timezone).getOffset(t * 1000L) / 1000L;
        // The local midnight at or before t, expressed in UTC seconds. For example, t = 90000 with
        // zone = 3600 gives 93600 / 86400 = 1, then 86400 − 3600 = 82800.
        long midnight = (t + zone) / 86400L * 86400L - zone;
        synchronized (StubServer.state()) {
            for (int day = 0; day < 3; day++) {
                // One record at the same time of day on each of three days: t, t − 1 day and t − 2
                // days.
                account.fitness.put("B1\n" + (t - day * 86400L), new long[]{t - day * 86400L, 1200, 15, 80, 900});
            }
            account.fitnessModel.put("B1", "03");
            // A night across midnight belongs to the day it ends
            account.sleep.add(new Object[]{midnight - 300L, midnight + 300L, "0011222000", "B1", "03"});
        }
        // The oldest day's details are already on the phone, as an earlier download left them.
        Fitness earlier = new Fitness();
        earlier.deviceId = "B1";
        // The stored record uses milliseconds, while the server records use seconds.
        earlier.recordTimeStamp = (t - 2 * 86400L) * 1000L;
        earlier.steps = 1200;
        ServerFitnessDao.getInstance(app).replace(earlier);
        Token expired = new Token();
        expired.accessToken = "expired-token";
        expired.expiry = -60000L;
        // Stored so the sync must renew the token before it fetches; the last two assertions check
        // this.
        TokenStorage.saveToken(app, expired);

        DeviceDataUtils.syncWithServer(app);
        // The sync only requests the service, so the test confirms the request and then starts it
        // itself.
        assertTrue(CloudRun.requested(false).contains(ServerTaskService.class.getName()));
        CloudRun.start(ServerTaskService.class);

        // Waits for all four tables, since history and details arrive from separate requests.
        CloudRun.await("history and details", () -> FitnessHistoryDao.getInstance(app).getLatestTimestamp() > 0
                && SleepHistoryDao.getInstance(app).getLatestTimestamp() > 0
                && ServerFitnessDao.getInstance(app).findLatestTimeStamp() > 0
                && SleepDetailsDao.getInstance(app).getLatestTimestamp() > 0);
        // The minute at t, converted to milliseconds, with the values the stub was given for it.
        Fitness minute = ServerFitnessDao.getInstance(app).findByTimeStamp(t * 1000L);
        assertEquals(1200, minute.steps);
        assertEquals(80, minute.calories);
        Cursor days = FitnessHistoryDao.getInstance(app).queryAllDailyTotals();
        assertTrue(days.moveToLast());
        // The second column of the cursor's last row must be 1200, the single minute's steps.
        assertEquals(1200, (int) days.getFloat(1));
        days.close();
        SleepDetails sleep = SleepDetailsDao.getInstance(app).getLatestDetail();
        assertEquals((midnight - 300L) * 1000L, sleep.startTime);
        // The night that runs from midnight − 300 to midnight + 300 is filed under the day that
        // starts at midnight.
        assertEquals(midnight * 1000L, SleepHistoryDao.getInstance(app).getLatestTimestamp());
        // The day totals were checked against the details on the phone without the app crashing.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        assertTrue(TokenStorage.isTokenValid(app));
        // A new token replaced the expired one, rather than the expired one simply being accepted.
        assertNotEquals("expired-token", TokenStorage.getAccessToken(app));
    }
}
