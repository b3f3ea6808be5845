package com.tallavik.android.nabuutility.opensdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tallavik.android.nabu.controller.services.HandshakeServiceTest;
import com.tallavik.android.nabu.controller.services.PulseService;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A third-party app switches the live feed on through NabuListener and gets the band's live data, pulses and handshakes. */
@RunWith(RobolectricTestRunner.class)
public class NabuListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scans every broadcast sent so far; String.valueOf turns a missing extra into "null", so
     * contains never sees a null.
     */
    private boolean sent(String action, String extra, String part) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())
                && String.valueOf(i.getStringExtra(extra)).contains(part));
    }

    @Test
    public void theFeedRelaysTheBandsLiveDataPulsesAndHandshakesUntilDisabled() {
        StandInBand band = new StandInBand("C0:FF:EE:00:00:51", "03", "1234");
        PairedBand.synced(app, band);
        // The time is truncated to the minute: 1,000,059,999 ms becomes 1,000,020,000 ms. The 1234
        // steps are what the live broadcast is later matched on.
        band.addMinute(System.currentTimeMillis() / 60000L * 60000L, 1234, 900, 50, 1);

        // The explicit class makes the broadcast reach NabuListener alone.
        app.sendBroadcast(new Intent().setClass(app, NabuListener.class).putExtra("IS_ENABLE", true));
        assertTrue(BandPhone.runUntil(30000, () -> sent("com.tallavik.android.nabuutility.live", "LIVEDATA", "\"steps\":1234")));

        band.shakeHands();
        app.startService(new Intent(app, PulseService.class));
        assertTrue(BandPhone.runUntil(10000, () -> BandPhone.started().contains("HandshakeService")));
        // The paired band advertises as well as a second band; only the second band's serial is
        // expected in the broadcasts.
        HandshakeServiceTest.advertise(band.address, -50, HandshakeServiceTest.bandAdvert(band.serial));
        HandshakeServiceTest.advertise("C0:FF:EE:00:00:52", -55, HandshakeServiceTest.bandAdvert("NEARBAND0052"));
        assertTrue(BandPhone.runUntil(30000, () -> sent("com.tallavik.android.nabuutility.pulse", "PULSE", "NEARBAND0052")
                && sent("com.tallavik.android.nabuutility.handshake", "HANDSHAKE", "NEARBAND0052")));

        app.sendBroadcast(new Intent().setClass(app, NabuListener.class).putExtra("IS_ENABLE", false));
        // Feed off is detected when the band has kept a value under 0x61.
        assertTrue(BandPhone.runUntil(10000, () -> band.kept(0x61) != null));
    }
}
