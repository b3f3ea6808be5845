/*
 * A network-back broadcast must start the fitness upload and the pending-handshake upload, and
 * clear a flagged store invalidation. A second broadcast sent right after must not start the
 * upload again. Counts are taken with Collections.frequency over BandPhone's list of started
 * services.
 */
package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateChangeReceiverTest {

    /**
     * When the network returns, pending handshakes and the fitness upload are resumed, the
     * upload at most once a minute; a flagged store invalidation is cleared after the re-download.
     */
    @Test
    public void networkBackResumesUploadsOncePerMinute() {
        Application app = RuntimeEnvironment.getApplication();
        // Fresh process state, so the started-service counts begin at zero.
        BandPhone.newProcess();
        Accounts.signedIn(app);
        // Stores a value under the handshake list key and sets the invalidation flag, so both
        // resume paths have something to act on.
        NabuPrefs.setString(app, "Hand_SHAKE_LIST", "[]x");
        NabuPrefs.setBoolean(app, "INVALIDATE_DB_DATA", true);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BandPhone.runUntil(200, () -> false);
        assertEquals(1, Collections.frequency(BandPhone.started(), "FitnessUploadService"));
        assertEquals(1, Collections.frequency(BandPhone.started(), "UploadPendingHandshakeService"));
        // The invalidation flag is already cleared within this short run.
        assertFalse(NabuPrefs.getBoolean2(app, "INVALIDATE_DB_DATA"));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BandPhone.runUntil(200, () -> false);
        // The second broadcast comes right after the first, so the count stays at 1.
        assertEquals(1, Collections.frequency(BandPhone.started(), "FitnessUploadService"));
    }
}
