/*
 * Checks a phone time-zone change with automatic time zone on in the user data. The broadcast must
 * update the stored zone and queue TimeZoneChangedReportService. Once that service is run by hand,
 * the stub server's account must hold the new zone. The default zone is swapped for the test and
 * restored in finally, because TimeZone.setDefault is JVM-wide and would leak into later tests.
 */
package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.TimeZoneChangedReportService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** Server half: with automatic time zone on, the phone's new zone goes into the profile and to the band service. */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneChangeReceiverTest {

    @Test
    public void aPhoneZoneChangeIsReportedToTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        CloudRun.newProcess();
        String email = Accounts.signedIn(app);
        // Fetched before the change; the last assertion reads this same object, so the server has
        // to update it in place.
        State.Account account = StubServer.state().accountsByEmail.get(email);
        PairingManager.getInstance().getUserData(app).SetAutoTimezone(true);
        TimeZone before = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // The broadcast is only delivered when the main looper is idled on the next line.
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Asia/Tokyo", PairingManager.getInstance().getUserData(app).GetTimezone());
            // requested(false) lists the services asked for without running them, which is why the
            // report service is started by hand afterwards.
            assertTrue(CloudRun.requested(false).contains(TimeZoneChangedReportService.class.getName()));
            CloudRun.start(TimeZoneChangedReportService.class);
            // IS_TIME_ZONE_CHANGED going false is taken as the end of the report, so
            // account.timezone is read only after the upload.
            CloudRun.await("time zone report", () -> !NabuPrefs.getBoolean2(app, "IS_TIME_ZONE_CHANGED"));
            assertEquals("Asia/Tokyo", account.timezone);
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
