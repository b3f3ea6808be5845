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

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.DfuService;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabu.controller.tape.ble.NameCodePair;
import com.tallavik.android.nabu.controller.utils.ForegroundTracker;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.guide.ActivityGuide;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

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
 * The firmware update of a paired band from the tutorial to the done screen, resuming an
 * interrupted one and the checks before the update, with the stand-in band: a sync connects and
 * authenticates it, the update reads its battery and sends it the bootloader command. The DFU
 * transfer itself needs a radio: the tests follow the app up to the DfuService start intent, then
 * send the app's DfuService the progress broadcasts the library would send.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFirmwareUpdateTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;
    private StandInBand band;
    private final Screens screens = new Screens();

    /** Signed in, with the band (model "03", firmware older than the manifest's 1.2.1) paired earlier. */
    @Before
    public void pairedBand() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        armClicks();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        trackForeground(app);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = ADDRESS;
        paired.model = "03";
        paired.deviceId = "BAND0001";
        paired.pinCode = "1234";
        paired.softwareVersion = "1.1.0.0";
        PairingManager.getInstance().selectDevice(app, paired);
        band = new StandInBand(ADDRESS, "03", "1234").ownedBy(UuidEncoder.getInstance()
                .deriveKey(ServiceLocator.getInstance().getAccountApi().getSessionToken(app)));
        band.software = new int[]{1, 1, 0, 0};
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

    /**
     * As in a new process, the foreground tracker (one a process) follows this test's application,
     * so that the app counts as in front while a screen is open.
     */
    public static void trackForeground(Application app) throws ReflectiveOperationException {
        Field tracker = ForegroundTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
        ForegroundTracker.init(app);
    }

    /** The next started service of the given class, skipping others. */
    public static Intent startedService(Application app, Class<?> type) {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs the app's band work until the sync has authenticated the band and read its battery, with nothing left queued. */
    private void syncedBand() {
        assertTrue(BandPhone.runUntil(60000, () -> band.kept(0x70) != null && BLETaskQueue.getInstance().size() == 0));
    }

    /**
     * Taps the update's start: the app reads the band's battery, the band takes the bootloader
     * command, and the app starts the DFU of the model's firmware at the bootloader's address
     * (the band's, less one). Returns the DfuService start intent.
     */
    private Intent updateToDfuStart() {
        screens.tap(app.getString(R.string.fw_update_start));
        assertTrue(BandPhone.runUntil(10000, band::inBootloader));
        // from here the main looper alone: the DfuService the app starts is not run
        screens.settle().await(() -> NabuPrefs.getBoolean2(app, "IS_FIRMWARE_UPDATE_IN_PROGRESS")).settle();
        Intent dfu = startedService(app, DfuService.class);
        assertNotNull(dfu);
        assertEquals("C0:FF:EE:00:00:00", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.miso_r_prod_1_2_1, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        return dfu;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(283);
    }

    /**
     * The band at 30% and not charging is refused; charging, it gets the bootloader command and
     * the DFU starts; the library's progress reaches the screen and the notification, and its end
     * leads to the guide.
     */
    @Test
    public void updatesTheBandFirmware() throws Exception {
        band.battery = 30;
        band.switchOn();
        screens.open(new Intent(app, ActivityFirmwareUpdate.class));
        app.startService(new Intent(app, SyncService.class));   // as ActivityMain starts it
        syncedBand();
        screens.tap(app.getString(R.string.fw_update_start));
        assertTrue(BandPhone.runUntil(10000, () -> screens.shows(app.getString(R.string.fw_battey_requirement_))));
        assertFalse(band.inBootloader());

        band.charging = true;
        screens.tap(app.getString(R.string.ok));
        Intent dfu = updateToDfuStart();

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
        assertFalse(NabuPrefs.getBoolean2(app, "IS_FIRMWARE_UPDATE_IN_PROGRESS"));
        screens.tap(app.getString(R.string.done));
        assertEquals(ActivityGuide.class.getName(), screens.nextStarted().getComponent().getClassName());
    }

    /**
     * An update cut off mid-transfer leaves SP_FW_UPDATE_IN_PROGRESS set (DfuService sets it
     * on "connecting"); the dashboard then offers to resume it, OK reopens the update screen, and
     * the update runs again to the DFU start.
     */
    @Test
    public void dashboardResumesAnInterruptedUpdate() throws Exception {
        Robolectric.buildService(DfuService.class).create();
        dfuProgress(app, "C0:FF:EE:00:00:00", DfuBaseService.PROGRESS_CONNECTING);
        band.switchOn();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
        screens.open(new Intent(app, ActivityMain.class));   // which starts the sync
        screens.tap(app.getString(R.string.ok));
        assertFalse(NabuPrefs.getBoolean2(app, PrefKeys.fwUpdateInProgressKey));
        assertTrue(screens.follow());
        assertTrue(screens.describe(), screens.current instanceof ActivityFirmwareUpdate);
        assertTrue(screens.current.getIntent().getBooleanExtra("EXTRA_FROM_DASHBOARD", false));
        syncedBand();
        updateToDfuStart();
    }

    /** Without the band connected (no sync has reached it), the update does not start. */
    @Test
    public void refusesWithoutLink() {
        screens.open(new Intent(app, ActivityFirmwareUpdate.class)).tap(app.getString(R.string.fw_update_start));
        assertTrue(screens.shows(app.getString(R.string.device_is_not_connected_)));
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
