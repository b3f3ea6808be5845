package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HandshakeServiceTest {

    /** A type-04 advert carrying a band's 12-character id, as bands in handshake mode send. */
    public static byte[] bandAdvert(String bandId) {
        byte[] id = bandId.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[31];
        byte[] marker = {(byte) 0xBB, (byte) 0xAA, 0x04, 0x0A, 0x02, 0x0D};
        System.arraycopy(marker, 0, record, 2, 6);
        System.arraycopy(id, 0, record, 8, 12);
        return record;
    }

    public static void advertise(String address, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scanner : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scanner.onLeScan(adapter.getRemoteDevice(address), rssi, record);
        }
    }

    /**
     * The band reports a handshake during a sync; the 3 s scan that follows finds the other
     * band at a similar signal, the pair is reported to the fitness server, and the band is told
     * (a handshake notice: the app's "handshake" title).
     */
    @Test
    public void handshakeIsReportedAndTheBandTold() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:41", "03", "1234");
        PairedBand.synced(app, band);
        State.Account account = StubServer.state().accountsById.get(PairingManager.getInstance().getUserData(app).GetRazerId());

        band.shakeHands();
        assertTrue(BandPhone.runUntil(10000, () -> BandPhone.started().contains("HandshakeService")));
        advertise(band.address, -50, bandAdvert(band.serial));
        advertise("C0:FF:EE:00:00:42", -55, bandAdvert("BANDID000042"));
        assertTrue(BandPhone.runUntil(10000, () -> !account.handshakes.isEmpty() && band.kept(0x32) != null));
        assertArrayEquals(new String[]{band.serial, "BANDID000042"},
                new String[]{account.handshakes.get(0)[0], account.handshakes.get(0)[1]});
        assertEquals(app.getString(R.string.handshake), band.shown()[0]);
    }
}
