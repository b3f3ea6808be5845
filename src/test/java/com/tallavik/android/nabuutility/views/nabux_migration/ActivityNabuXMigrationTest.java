package com.tallavik.android.nabuutility.views.nabux_migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.util.BleUuids;
import com.tallavik.android.nabu.controller.event.BatteryStatusReadSuccessEvent;
import com.tallavik.android.nabu.controller.services.MigrationDfuService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.firmware_update.ActivityFirmwareUpdateTest;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * E3: an old X band (found by the X setup with the old service UUID) gets the new firmware, then
 * the account's cloud data is moved. The DFU transfer needs a radio: the test follows the screen
 * up to the MigrationDfuService start intent, then sends the screen the library's progress
 * broadcasts (it listens to them itself).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityNabuXMigrationTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();

    @Test
    public void migratesFirmwareThenCloudData() throws Exception {
        ActivityFirmwareUpdateTest.armClicks();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        String email = Accounts.signedIn(app);
        StubServer.state().accountsByEmail.get(email).fitness.put("2026-12-01", new long[]{4200});

        screens.open(new Intent(app, ActivityNabuXMigration.class).putExtra("EXTRA_ADDRESS", ADDRESS))
                .tap(app.getString(R.string.migration_start));
        // the battery level read (2A19) as BLETaskService posts it; the BLE tasks are not run here,
        // since the bootloader command that follows (sendUuidRequest on 7706) is an empty write
        EventBusWrapper.getInstance().postEvent(new BatteryStatusReadSuccessEvent(ADDRESS, BleUuids.BATTERY_LEVEL, new byte[]{80}));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));   // the band restarts into its bootloader

        Intent dfu = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null && dfu == null; i = shadowOf(app).getNextStartedService()) {
            dfu = i.getComponent().getClassName().equals(MigrationDfuService.class.getName()) ? i : null;
        }
        assertNotNull(dfu);
        assertEquals("C0:FF:EE:00:00:01", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.misolite_r_2_1_0, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        ActivityFirmwareUpdateTest.dfuProgress(app, "C0:FF:EE:00:00:01", 50);
        ActivityFirmwareUpdateTest.dfuProgress(app, "C0:FF:EE:00:00:01", DfuBaseService.PROGRESS_COMPLETED);
        screens.tap(app.getString(R.string.migration_move_data));
        screens.await(() -> NabuPrefs.getLong2(app, "DOWNLOAD_MIGRATED_DATA") > 0);
        long later = NabuPrefs.getLong2(app, "DOWNLOAD_MIGRATED_DATA") - System.currentTimeMillis();
        assertTrue(later > 1700000L && later <= 1800000L);

        screens.settle().settle().settle().settle();   // F_Restart_BT turns Bluetooth off and on again
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        screens.tap(app.getString(R.string.next));
        assertEquals(Activity.RESULT_OK, shadowOf(screens.current).getResultCode());
        assertTrue(screens.current.isFinishing());
    }
}
