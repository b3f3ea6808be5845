package com.tallavik.android.nabuutility.views.nabux_migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.services.MigrationDfuService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.firmware_update.ActivityFirmwareUpdateTest;
import com.tallavik.android.nabuutility.views.setup.ActivityNabuXSetup;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The X setup finds an X band on its old firmware (it advertises the old service UUID) and
 * hands it to the migration, which reads its battery, sends it the bootloader command and starts
 * the DFU; then the account's cloud data is moved. The DFU transfer needs a radio: the test
 * follows the screen up to the MigrationDfuService start intent, then sends the screen the
 * library's progress broadcasts (it listens to them itself).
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
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String email = Accounts.signedIn(app);
        StubServer.state().accountsByEmail.get(email).fitness.put("2026-12-01", new long[]{4200});
        StandInBand band = new StandInBand(ADDRESS, "02", "1357").onOldFirmware().switchOn();

        screens.open(new Intent(app, ActivityNabuXSetup.class));
        ((ActivityNabuXSetup) screens.current).onSetup();   // what F_NabuX_Charge_1's button calls
        assertTrue(BandPhone.runUntil(20000, () -> shadowOf(app).peekNextStartedActivity() != null));
        assertTrue(screens.follow());
        assertEquals(ADDRESS, screens.current.getIntent().getStringExtra("EXTRA_ADDRESS"));

        screens.tap(app.getString(R.string.migration_start));
        assertTrue(BandPhone.runUntil(10000, band::inBootloader));
        // from here the main looper alone: the MigrationDfuService the screen starts is not run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));   // the band restarts into its bootloader
        Intent dfu = ActivityFirmwareUpdateTest.startedService(app, MigrationDfuService.class);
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
