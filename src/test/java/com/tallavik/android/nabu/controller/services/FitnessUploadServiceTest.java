/*
 * Runs the fitness upload service against the stub server and checks what the server account ends
 * up holding. The first test seeds a cached band minute file, a pulse list and a phone-edited
 * sleep span. It then waits until both uploads arrive, the file is deleted and the pulse list is
 * emptied. After that it checks that the edited span replaced the server's older sleep row. The
 * second test clears the server's COP sessions, so a sleep delete is refused and reaches the
 * callback as an error.
 */
package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.SleepDetailsDao;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.FileCache;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/** The band's cached data goes to the cloud, and a sleep range edited here replaces the server's. */
@RunWith(RobolectricTestRunner.class)
public class FitnessUploadServiceTest {

    @Test
    public void uploadsTheBandFileThroughTheStorageFormAndReplacesTheEditedSleepRange() {
        Application app = RuntimeEnvironment.getApplication();
        // Process-wide singletons from earlier tests are dropped, so the databases and server
        // queue are built for this test's application.
        CloudRun.newProcess();
        // The returned email is the key for the stub server's account.
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        State.Band serverBand = new State.Band();
        serverBand.bandId = "B1";
        serverBand.model = "03";
        WearableDevice band = new WearableDevice();
        band.deviceId = "B1";
        band.address = "AA:BB:CC:DD:EE:01";
        band.model = "03";
        PairingManager.getInstance().addDevice(app, band);

        // one minute record as the band sends it: yy mm dd hh mm (GMT), steps, distance, calories, active minutes
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Yesterday at minute 15 with seconds and milliseconds cleared gives a whole-minute GMT
        // time. It matches the minute field in the record below and the server's fitness key.
        gmt.add(Calendar.DAY_OF_MONTH, -1);
        gmt.set(Calendar.MINUTE, 15);
        gmt.set(Calendar.SECOND, 0);
        gmt.set(Calendar.MILLISECOND, 0);
        byte[] minute = {(byte) (gmt.get(Calendar.YEAR) % 100), (byte) (gmt.get(Calendar.MONTH) + 1),
                (byte) gmt.get(Calendar.DAY_OF_MONTH), (byte) gmt.get(Calendar.HOUR_OF_DAY), 15,
                0x01, 0x41, 0, (byte) 200, 0, 50, 0, 12, 0, 0, 0};
        FileCache.getInstance().saveFileForKey(app, "file_fitness", "B1", minute);
        // The file path is kept so the wait below can see the service delete the cache file after
        // uploading it.
        File file = new File(FileCache.getInstance().getKeyedFilePath(app, "file_fitness", "B1"));
        // a band met an hour ago (pulse), grouped into the pulse file before the upload
        NabuPrefs.setString(app, "PULSE_LIST", "[{\"band_id\":\"B7\",\"rssi\":-60,\"time_stamp\":"
                + (System.currentTimeMillis() - 3600000L) + "}]");

        // a sleep span edited on the phone, and the server's older version of it
        long start = gmt.getTimeInMillis();
        SleepDetails edited = new SleepDetails(start, start + 600000L, "[0,0,1,2]");
        edited.bandId = "B1";
        SleepDetailsDao.getInstance(app).putDetails(edited);
        // The stub server's state is locked while it is changed here, since the server's request
        // handling reads it too.
        synchronized (StubServer.state()) {
            account.bands.put("B1", serverBand);
            // The server's sleep row lies inside the edited span, from start plus 60 s to start
            // plus 500 s in seconds, and holds different data.
            account.sleep.add(new Object[]{start / 1000L + 60L, start / 1000L + 500L, "2222", "B1", "03"});
        }
        // These two prefs mark the span to replace. The service resets the earliest one to -1 when
        // done, which the second wait checks.
        NabuPrefs.setLong(app, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP", start);
        NabuPrefs.setLong(app, "LATEST_MODIFIED_SLEEP_TIME_STAMP", start + 600000L);

        CloudRun.start(FitnessUploadService.class);
        // The two uploads may arrive in either order, so the next line finds which one is fitness.
        CloudRun.await("fitness and pulse uploads", () -> !file.exists() && account.uploads.size() == 2);
        boolean fitnessFirst = account.uploads.get(0).get("data_type").equals("fitness");
        Map<String, String> upload = account.uploads.get(fitnessFirst ? 0 : 1);
        // "1" records matches the single 16-byte minute put into the cache file.
        assertEquals("fitness B1 1", upload.get("data_type") + " " + upload.get("band_id") + " " + upload.get("records"));
        assertEquals("pulse", account.uploads.get(fitnessFirst ? 1 : 0).get("data_type"));
        assertEquals("", NabuPrefs.getString2(app, "PULSE_LIST"));
        // Server fitness rows are keyed by band id, a newline, and the minute's epoch seconds.
        assertEquals(321L, account.fitness.get("B1\n" + gmt.getTimeInMillis() / 1000L)[1]);

        // The main looper's clock is advanced by a second so that work posted with a delay runs
        // before the sleep wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CloudRun.await("sleep replaced", () -> NabuPrefs.getLong2(app, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP") == -1L);
        assertEquals(1, account.sleep.size());
        // Exactly one row remains. It starts at the edited span's start in seconds and holds the
        // phone's data ("0012"), not the server's "2222".
        assertEquals(start / 1000L + " 0012", account.sleep.get(0)[0] + " " + account.sleep.get(0)[2]);
    }

    /** The server refuses the sleep delete of a session it no longer knows, with its error list and no status: the caller hears an error. */
    @Test
    public void aSleepDeleteTheServerRefusesReachesTheCallerAsAnError() {
        Application app = RuntimeEnvironment.getApplication();
        CloudRun.newProcess();
        Accounts.signedIn(app);
        synchronized (StubServer.state()) {
            // With no COP sessions, the server no longer knows the signed-in session and refuses
            // the delete.
            StubServer.state().copSessions.clear();
        }
        // A one-element array lets the anonymous callback record its outcome for the lambda in the
        // wait below.
        String[] reply = {null};
        ServiceLocator.getInstance().getServiceProvider().getSleepDataDeleter().deleteSleepRange(app, 0L, 60000L, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean deleted) {
                reply[0] = "deleted " + deleted;
            }

            @Override
            public void onError(String error) {
                reply[0] = "error";
            }
        });
        CloudRun.await("the delete's reply", () -> reply[0] != null);
        assertEquals("error", reply[0]);
    }
}
