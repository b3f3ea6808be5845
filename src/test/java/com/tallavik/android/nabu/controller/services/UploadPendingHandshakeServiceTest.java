/*
 * Stores two cached handshakes as a JSON list in preferences, then runs the upload service twice.
 * With the server's sessions removed the upload is rejected, and the cached list is left exactly
 * as it was. With the sessions restored, both pairs reach the account in list order, and the
 * cached list is set to an empty string.
 */
package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/** Handshakes cached while offline are sent to the fitness server; rejected ones stay cached. */
@RunWith(RobolectricTestRunner.class)
public class UploadPendingHandshakeServiceTest {

    @Test
    public void cachedHandshakesAreSentAndKeptWhileTheServerRejectsThem() {
        Application app = RuntimeEnvironment.getApplication();
        CloudRun.newProcess();
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        // as HandshakeService caches them
        String cached = "[{\"band_id_1\":\"B1\",\"band_id_2\":\"B7\"},{\"band_id_1\":\"B1\",\"band_id_2\":\"B9\"}]";
        // Each entry holds the two band ids of one handshake, under band_id_1 and band_id_2.
        NabuPrefs.setString(app, "Hand_SHAKE_LIST", cached);

        // Clearing the sessions, while holding the state's monitor, makes the server reject this
        // run.
        Map<String, String> sessions;
        synchronized (StubServer.state()) {
            sessions = new LinkedHashMap<>(StubServer.state().copSessions);
            StubServer.state().copSessions.clear();
        }
        UploadPendingHandshakeService rejected = CloudRun.start(UploadPendingHandshakeService.class);
        CloudRun.await("rejected handshakes", () -> shadowOf(rejected).isStoppedBySelf());
        // After the rejection the list is left exactly as it was.
        assertEquals(cached, NabuPrefs.getString2(app, "Hand_SHAKE_LIST"));

        synchronized (StubServer.state()) {
            StubServer.state().copSessions.putAll(sessions);
        }
        UploadPendingHandshakeService sent = CloudRun.start(UploadPendingHandshakeService.class);
        CloudRun.await("handshakes", () -> shadowOf(sent).isStoppedBySelf());
        // After the handshakes are sent, the list is set to an empty string.
        assertEquals("", NabuPrefs.getString2(app, "Hand_SHAKE_LIST"));
        assertEquals(2, account.handshakes.size());
        // Order is kept: the second cached pair, B1 and B9, is the account's second handshake.
        assertEquals("B1 B9", account.handshakes.get(1)[0] + " " + account.handshakes.get(1)[1]);
    }
}
