/*
 * Checks that choices on the notification settings screen travel over Bluetooth to a synced
 * StandInBand. Setup starts a fresh process, turns Bluetooth on, signs in and selects a paired
 * device. It syncs the band before the screen opens, so the screen acts on a band that already
 * holds the synced values. Each choice goes through a row's list dialog. The band's kept records
 * are read only after the BLE queue has drained.
 */
package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationSettingsTest {

    /**
     * Clicks a row and picks the choice-th item of the dialog it opened. It then runs the band for
     * up to ten seconds until BLETaskQueue is empty, so each write finishes before the next row is
     * clicked.
     */
    private static void pick(Screens s, int row, int choice) {
        s.current.findViewById(row).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        BandPhone.runUntil(10000, () -> BLETaskQueue.getInstance().size() == 0);
    }

    /**
     * DND on, "high" vibration, "slow" scrolling and dismissing by the button (the sync wrote
     * off, medium, normal and shake) each reach the band: the settings flags (DND bit 5 set, shake
     * bit 3 cleared in the first byte), the vibration level and the scroll speed it then holds;
     * DND on shows its ongoing tray notification.
     */
    @Test
    public void notificationOptionsReachTheBand() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:15";
        paired.model = "03";
        paired.deviceId = "BAND0015";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        StandInBand band = BandPhone.synced(app, new StandInBand(paired.address, "03", "1234"));
        Screens s = new Screens().open(new Intent(app, ActivityNotificationSettings.class));

        ((CompoundButton) s.current.findViewById(R.id.swDND)).setChecked(true);
        // Dialog item indexes follow each list's order: 0 for high vibration, 2 for slow scrolling
        // and 0 for dismissing by the button, as the expected records below assume.
        pick(s, R.id.rlVibration, 0);
        pick(s, R.id.rlScrollSpeed, 2);
        pick(s, R.id.rlShake, 0);

        // Masking the first settings byte with 0x28 keeps only bits 5 and 3, whatever the other
        // bits hold. A result of 0x20 means bit 5 is set and bit 3 is clear.
        assertEquals(0x20, band.kept(0x66)[0] & 0x28);
        assertArrayEquals(new byte[]{0, 1, (byte) 0xF8, 0, 0}, band.kept(0x68));
        assertArrayEquals(new byte[]{5, (byte) 0x96}, band.kept(0x6C));
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one tray notification is expected: the ongoing one that DND on posts.
        assertEquals(1, shadowOf(tray).getAllNotifications().size());
    }
}
