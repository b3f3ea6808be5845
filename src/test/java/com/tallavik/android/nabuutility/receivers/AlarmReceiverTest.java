package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * F5: the 15-minute sync alarm signs in again (first time in 40 min), then starts the sync,
     * which scans for the band, and the outstanding-minute aggregation (first time in 30 min).
     */
    @Test
    public void syncAlarmStartsTheSyncAndTheAggregation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice band = new WearableDevice();
        band.address = "C0:FF:EE:00:00:0B";
        band.deviceId = "BAND000B";
        band.model = "03";
        band.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, band);
        AppUtils.scheduleSyncAlarm(app);

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();

        assertTrue(BandPhone.runUntil(15000, () -> BandPhone.started().contains("BLEScanService")));
        assertTrue(BandPhone.started().contains("OutstandingFitnessDetailProcessService"));
        assertTrue(BandPhone.started().indexOf("SyncService") < BandPhone.started().indexOf("BLEScanService"));
    }
}
