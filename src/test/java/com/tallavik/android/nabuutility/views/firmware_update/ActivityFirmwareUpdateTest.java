package com.tallavik.android.nabuutility.views.firmware_update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ProgressBar;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.util.BleUuids;
import com.tallavik.android.nabu.controller.event.BatteryStatusReadSuccessEvent;
import com.tallavik.android.nabu.controller.event.DeviceAddressEvent;
import com.tallavik.android.nabu.controller.event.DeviceConnectionEvent;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.DfuService;
import com.tallavik.android.nabu.controller.tape.ble.NameCodePair;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.guide.ActivityGuide;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.standin.band.BandPhone;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * M1 (the firmware update of a paired, connected band, from the tutorial to the done screen), M3
 * (resuming an interrupted one) and the checks before the update. The DFU transfer itself needs a
 * radio: M1 follows the app up to the DfuService start intent, then sends the app's DfuService
 * the progress broadcasts the library would send.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFirmwareUpdateTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;
    private final Screens screens = new Screens();

    /**
     * Signed in, with the band (model "03", firmware older than the manifest's 1.2.1) paired and
     * connected. A sync cannot authenticate the stand-in band here (setPin's second write is an
     * empty literal, on which BLETaskService.writeTimeZone throws), so the band is marked connected
     * as SyncService does on AuthenticationSuccessEvent.
     */
    @Before
    public void connectedBand() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        armClicks();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = ADDRESS;
        paired.model = "03";
        paired.deviceId = "BAND0001";
        paired.softwareVersion = "1.1.0.0";
        PairingManager.getInstance().selectDevice(app, paired);
        PairingManager.getInstance().getPendingAddresses().add(ADDRESS);
    }

    /**
     * What the DFU library broadcasts to its progress listeners (the app's DfuService, the migration
     * screen), through androidx's LocalBroadcastManager (reached by name: a run-time dependency of
     * the library that the build must add).
     */
    public static void dfuProgress(Application app, String address, int progress) throws ReflectiveOperationException {
        Class<?> manager = Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager");
        Object local = manager.getMethod("getInstance", Context.class).invoke(null, app);
        manager.getMethod("sendBroadcast", Intent.class).invoke(local, new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(DfuBaseService.EXTRA_DATA, progress));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As in a new process, ButterKnife's click debounce is armed: it is a static that a main-looper
     * post re-arms after each click, and an earlier test can end before that post runs.
     */
    public static void armClicks() throws ReflectiveOperationException {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    /** The next started service of the given class, skipping others. */
    static Intent startedService(Application app, Class<?> type) {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(283);
    }

    @Test
    public void updatesTheBandFirmware() throws Exception {
        screens.open(new Intent(app, ActivityFirmwareUpdate.class)).tap(app.getString(R.string.fw_update_start));
        // the battery request (sendRefresh) and the bootloader command (sendUuidRequest on 3A04) are
        // empty writes that BLETaskService cannot send: their replies are posted as it would post them
        EventBusWrapper.getInstance().postEvent(new BatteryStatusReadSuccessEvent(ADDRESS, BleUuids.NABU_3A02_UUID,
                new byte[]{113, 6, 0, 1, 80, 0}));
        EventBusWrapper.getInstance().postEvent(new DeviceConnectionEvent(ADDRESS));
        screens.settle();
        assertTrue(NabuPrefs.getBoolean2(app, "IS_FIRMWARE_UPDATE_IN_PROGRESS"));

        Intent dfu = startedService(app, DfuService.class);
        assertNotNull(dfu);
        assertEquals("C0:FF:EE:00:00:00", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.miso_r_prod_1_2_1, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        // the transfer: the app's DfuService is created (its transfer, onHandleIntent, is not run)
        // and gets the library's progress broadcasts
        Robolectric.buildService(DfuService.class, dfu).create();
        dfuProgress(app, "C0:FF:EE:00:00:00", DfuBaseService.PROGRESS_CONNECTING);
        dfuProgress(app, "C0:FF:EE:00:00:00", 50);
        assertTrue(NabuPrefs.getBoolean2(app, PrefKeys.fwUpdateInProgressKey));
        assertEquals(50, ((ProgressBar) screens.current.findViewById(R.id.progressBar1)).getProgress());
        assertEquals("Updating firmware:\u00a050% complete", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        dfuProgress(app, "C0:FF:EE:00:00:00", DfuBaseService.PROGRESS_COMPLETED);
        assertFalse(NabuPrefs.getBoolean2(app, PrefKeys.fwUpdateInProgressKey));
        assertEquals(app.getString(R.string.udpate_completed), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(screens.describe(), screens.shows(app.getString(R.string.please_wait)));

        screens.settle().settle().settle().settle().settle();   // the 8 s wait for the band to restart
        assertEquals("1.2.1", PairingManager.getInstance().getSelectedDevice(app).softwareVersion);
        assertFalse(NabuPrefs.getBoolean2(app, "IS_FIRMWARE_UPDATE_IN_PROGRESS"));
        screens.tap(app.getString(R.string.done));
        assertEquals(ActivityGuide.class.getName(), screens.nextStarted().getComponent().getClassName());
    }

    /**
     * M3: an update cut off mid-transfer leaves SP_FW_UPDATE_IN_PROGRESS set (DfuService sets it
     * on "connecting"); the dashboard then offers to resume it, and OK reopens the update screen.
     */
    @Test
    public void dashboardOffersToResumeAnInterruptedUpdate() {
        NabuPrefs.setBoolean(app, PrefKeys.fwUpdateInProgressKey, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
        screens.open(new Intent(app, ActivityMain.class));
        screens.tap(app.getString(R.string.ok));
        assertFalse(NabuPrefs.getBoolean2(app, PrefKeys.fwUpdateInProgressKey));
        assertTrue(screens.follow());
        assertTrue(screens.describe(), screens.current instanceof ActivityFirmwareUpdate);
        assertTrue(screens.current.getIntent().getBooleanExtra("EXTRA_FROM_DASHBOARD", false));
        assertTrue(screens.describe(), screens.shows(app.getString(R.string.fw_update_start)));
    }

    /**
     * The update starts only with the band connected and charging or at 50% or more; a refused
     * bootloader command ends it.
     */
    @Test
    public void refusesWithoutLinkOrBattery() {
        PairingManager.getInstance().getPendingAddresses().remove(ADDRESS);
        screens.open(new Intent(app, ActivityFirmwareUpdate.class)).tap(app.getString(R.string.fw_update_start));
        assertTrue(screens.shows(app.getString(R.string.device_is_not_connected_)));
        screens.tap(app.getString(R.string.ok));

        PairingManager.getInstance().getPendingAddresses().add(ADDRESS);
        screens.tap(app.getString(R.string.fw_update_start));
        EventBusWrapper.getInstance().postEvent(new BatteryStatusReadSuccessEvent(ADDRESS, BleUuids.NABU_3A02_UUID,
                new byte[]{113, 6, 0, 1, 49, 0}));
        assertTrue(screens.shows(app.getString(R.string.fw_battey_requirement_)));
        screens.tap(app.getString(R.string.ok)).tap(app.getString(R.string.fw_update_start));
        EventBusWrapper.getInstance().postEvent(new BatteryStatusReadSuccessEvent(ADDRESS, BleUuids.NABU_3A02_UUID,
                new byte[]{113, 6, 0, 1, 49, 1}));
        assertTrue(screens.shows(app.getString(R.string.scanning_)));   // charging: on to the bootloader
        EventBusWrapper.getInstance().postEvent(new DeviceAddressEvent(ADDRESS));   // the band refused it
        assertTrue(screens.shows(app.getString(R.string.device_not_found)));
        assertFalse(NabuPrefs.getBoolean2(app, "IS_FIRMWARE_UPDATE_IN_PROGRESS"));
    }

    /**
     * An update screen closed mid-transfer (onDestroy before the done screen marks it) is reopened
     * from DfuService's notification at the progress screen, and follows the transfer to its end.
     */
    @Test
    public void notificationReopensAnUpdateClosedMidway() {
        Robolectric.buildActivity(ActivityFirmwareUpdate.class).setup().pause().stop().destroy();
        screens.open(new Intent(app, ActivityFirmwareUpdate.class).putExtra(DfuBaseService.EXTRA_PROGRESS, 40));
        assertTrue(screens.describe(), screens.current.getFragmentManager()
                .findFragmentByTag(F_Update_Firmware.class.getSimpleName()) != null);

        EventBusWrapper.getInstance().postEvent(new NameCodePair("C0:FF:EE:00:00:00", DfuBaseService.PROGRESS_COMPLETED));
        screens.settle().settle().settle().settle().settle();
        screens.tap(app.getString(R.string.done));
        assertEquals(ActivityMain.class.getName(), screens.nextStarted().getComponent().getClassName());
    }
}
