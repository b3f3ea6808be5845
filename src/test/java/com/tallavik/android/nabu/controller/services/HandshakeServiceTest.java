package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;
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
     * L2: after the band reports a handshake (3A03 opcode 47, SyncService starts this service with
     * the band's address and id), a 3 s scan finds the other band at a similar signal; the pair is
     * reported to the fitness server. The band notification that follows
     * (sendHandshakeNotification) fails at sendNotificationText's empty header literal (caught).
     */
    @Test
    public void nearbyBandIsReportedAsHandshake() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        String email = Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:41";
        paired.model = "03";
        paired.deviceId = "BANDID000041";
        PairingManager.getInstance().selectDevice(app, paired);

        app.startService(new Intent(app, HandshakeService.class)
                .putExtra("BAND_MAC_ADDRESS_HANDSHAKE", paired.address)
                .putExtra("BAND_ID_HANDSHAKE", paired.deviceId));
        BandPhone.runUntil(500, () -> false);
        advertise(paired.address, -50, bandAdvert(paired.deviceId));
        advertise("C0:FF:EE:00:00:42", -55, bandAdvert("BANDID000042"));
        State.Account account = StubServer.state().accountsByEmail.get(email);
        assertTrue(BandPhone.runUntil(10000, () -> !account.handshakes.isEmpty()));
        assertArrayEquals(new String[]{"BANDID000041", "BANDID000042"},
                new String[]{account.handshakes.get(0)[0], account.handshakes.get(0)[1]});
    }
}
