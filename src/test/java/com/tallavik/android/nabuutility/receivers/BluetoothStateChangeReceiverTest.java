package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateChangeReceiverTest {

    /**
     * Bluetooth on starts the BLE and sync services and arms the sync alarm; the sync reaches
     * the paired band. Off stops that sync and the services, and disarms the alarm.
     */
    @Test
    public void bluetoothOnStartsTheLinkAndOffStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:09", "03", "1234");
        PairedBand.pair(app, band);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        BandPhone.runUntil(0, () -> false); // what signing in started
        // Counts the services already started, so the order check looks only at what the ON
        // broadcast starts.
        int before = BandPhone.started().size();

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        BandPhone.runUntil(500, () -> false);
        // The ON broadcast must start exactly these three services, in this order, right after the
        // earlier ones; subList fails if fewer than three were started.
        assertEquals(Arrays.asList("NewGattService", "BLETaskService", "SyncService"), BandPhone.started().subList(before, before + 3));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // A sync is caught in progress here, so the OFF broadcast below lands mid-sync.
        assertTrue(BandPhone.runUntil(180000, () -> band.kept(0x70) != null)); // authenticated, waiting for the band's data
        // The band's address stays pending while its sync runs.
        assertTrue(PairingManager.getInstance().getPendingAddresses().contains(band.address));
        assertTrue(NabuPrefs.getBoolean2(app, "SYNC_IN_PROGRESS"));
        // The adapter is switched off before the OFF broadcast, so the adapter's state matches the
        // broadcast when the app handles it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Gives the receiver and the stopping services time to act before the checks.
        BandPhone.runUntil(500, () -> false);
        assertNull(BandPhone.service(com.tallavik.android.nabu.controller.services.SyncService.class));
        assertNull(BandPhone.service(com.tallavik.android.nabu.controller.tape.ble.BLETaskService.class));
        // No address is left pending after OFF.
        assertTrue(PairingManager.getInstance().getPendingAddresses().isEmpty());
        assertFalse(NabuPrefs.getBoolean2(app, "SYNC_IN_PROGRESS"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
