package com.tallavik.android.nabu.controller.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.about_app.ActivityAbout;
import com.tallavik.android.nabuutility.views.firmware_update.ActivityFirmwareUpdate;
import com.tallavik.android.nabuutility.views.firmware_update.ActivityFirmwareUpdateTest;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The firmware update check and the version rule it rests on (assets/software_manifest.txt: model "03" at 1.2.1). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareManifestUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every device gets the same address and id; only the model and the version differ.
     */
    private WearableDevice band(String model, String version) {
        WearableDevice device = new WearableDevice();
        device.address = "C0:FF:EE:00:00:01";
        device.deviceId = "BAND0001";
        device.model = model;
        device.softwareVersion = version;
        return device;
    }

    /**
     * While the app is in front, a sync authenticates the band, reads its system info (0x71
     * -> 0x72), learns that it runs 1.2.0 and shows the "update available" notification, which
     * opens the update screen.
     */
    @Test
    public void olderBandFirmwareShowsTheUpdateNotification() throws Exception {
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        // The stored version equals the manifest's, so only the version the band reports can
        // trigger the notice.
        WearableDevice paired = band("03", "1.2.1.0");
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        // The band is bound to the key that UuidEncoder derives from the current session token, so
        // the band's authentication of this app succeeds.
        StandInBand stand = new StandInBand(paired.address, "03", "1234")
                .ownedBy(UuidEncoder.getInstance().deriveKey(ServiceLocator.getInstance().getAccountApi().getSessionToken(app)));
        stand.software = new int[]{1, 2, 0, 0};
        stand.switchOn();
        ActivityFirmwareUpdateTest.trackForeground(app);
        Robolectric.buildActivity(ActivityAbout.class).setup();   // the app is in front
        // Started directly, as a sync would be.
        app.startService(new Intent(app, SyncService.class));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // runUntil returns whether the notification appeared within 60 s; the assertion fails on
        // false.
        assertTrue(BandPhone.runUntil(60000, () -> shadowOf(manager).getNotification(283) != null));
        Notification shown = shadowOf(manager).getNotification(283);
        assertEquals(app.getString(R.string.firmware_update_available), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ActivityFirmwareUpdate.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The version read from the band has replaced the stored 1.2.1.0.
        assertEquals("1.2.0.0", PairingManager.getInstance().getSelectedDevice(app).softwareVersion);
    }

    /** The manifest entry must match type and model, and versions compare part by part as numbers. */
    @Test
    public void updateOnlyForAnOlderVersionOfTheSameModel() {
        // 1.1.9 against 1.2.1: the second part, 1 < 2, decides.
        assertTrue(FirmwareManifestUtils.hasFirmwareUpdate(app, band("03", "1.1.9.0")));
        // An equal version is not an update.
        assertFalse(FirmwareManifestUtils.hasFirmwareUpdate(app, band("03", "1.2.1.0")));
        // Compared as numbers, 10 > 2, so there is no update. A text comparison would wrongly put
        // "1.10" below "1.2".
        assertFalse(FirmwareManifestUtils.hasFirmwareUpdate(app, band("03", "1.10.0.0")));
        WearableDevice nemo = band("04", "1.0.9.0");
        assertFalse(FirmwareManifestUtils.hasFirmwareUpdate(app, nemo));   // type "01" is not the manifest's "02"
        nemo.type = "02";
        // Once the type matches, the third parts decide: 9 < 12.
        assertTrue(FirmwareManifestUtils.hasFirmwareUpdate(app, nemo));    // 1.0.9 < 1.0.12
        // A device of model "02" gets a firmware file URI from the manifest.
        assertNotNull(FirmwareManifestUtils.getFirmwareFileUri(app, band("02", "2.1.0.0")));
    }
}
