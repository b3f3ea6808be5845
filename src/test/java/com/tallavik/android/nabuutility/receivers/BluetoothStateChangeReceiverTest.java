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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateChangeReceiverTest {

    /** F9: Bluetooth on starts the BLE and sync services and arms the sync alarm; off stops them and disarms it. */
    @Test
    public void bluetoothOnStartsTheLinkAndOffStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        BandPhone.runUntil(500, () -> false);
        assertEquals(Arrays.asList("NewGattService", "BLETaskService", "SyncService"), BandPhone.started());
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        PairingManager.getInstance().getPendingAddresses().add("C0:FF:EE:00:00:09");
        NabuPrefs.setBoolean(app, "SYNC_IN_PROGRESS", true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        BandPhone.runUntil(500, () -> false);
        assertNull(BandPhone.service(com.tallavik.android.nabu.controller.services.SyncService.class));
        assertNull(BandPhone.service(com.tallavik.android.nabu.controller.tape.ble.BLETaskService.class));
        assertTrue(PairingManager.getInstance().getPendingAddresses().isEmpty());
        assertFalse(NabuPrefs.getBoolean2(app, "SYNC_IN_PROGRESS"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
