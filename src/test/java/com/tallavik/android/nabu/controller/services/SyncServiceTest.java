package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private Application app;
    private StandInBand band;

    @Before
    public void pairedBand() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:01";
        paired.model = "03";
        paired.deviceId = "BAND0001";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        band = new StandInBand(paired.address, "03", "1234");
    }

    /**
     * F1: the sync scans, finds the band, connects, discovers its services and writes the PIN
     * (0x42 0x09 ... status 1). The next queued write is an empty byte literal in
     * BleCommandSender.setPin; BLETaskService.writeTimeZone reads its first byte and the task
     * service crashes there, so authentication, settings and the data wait are never reached.
     */
    @Test
    public void syncReachesTheBandAndStopsAtTheFirstEmptyWrite() {
        band.switchOn();
        app.startService(new Intent(app, SyncService.class));

        RuntimeException stop = null;
        try {
            BandPhone.runUntil(60000, () -> false);
        } catch (ArrayIndexOutOfBoundsException e) {
            stop = e;
        }
        assertTrue(band.isConnected());
        assertEquals(1, band.writes().size());
        assertArrayEquals(new byte[]{0x42, 0x09, 0, 1, 1, 2, 3, 4, 1}, band.writes().get(0));
        assertEquals("writeTimeZone", stop.getStackTrace()[0].getMethodName());
    }
}
