/*
 * Turns DND off from the tray notification's action. DND is saved as on before the band is synced,
 * so the band starts with the DND bit set. The notification's first action intent is then fed
 * straight into the receiver. The test waits for the BLE queue to drain, then checks the stored
 * setting, the tray and the band's flag byte.
 */
package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabu.controller.utils.NotificationHelper;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DNDNotificationRecieverTest {

    /**
     * With DND on (the band holds it from the sync), the tray's "turn off DND" action reaches
     * this receiver: DND is stored off, the tray notification goes, and the band's settings flags
     * no longer have the DND bit (bit 5 of the first byte).
     */
    @Test
    public void trayActionTurnsDndOffOnTheBand() {
        Application app = RuntimeEnvironment.getApplication();
        // Fresh process state with Bluetooth on, so the sync and the later write reach the band.
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:16";
        paired.model = "03";
        paired.deviceId = "BAND0016";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        // DND is stored before the sync, so the settings synced to the band carry it.
        NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(app, "BAND0016");
        settings.DND = 1;
        NabuSettingsManager.getInstance().saveSettings(app, "BAND0016", settings, false);
        StandInBand band = BandPhone.synced(app, new StandInBand(paired.address, "03", "1234"));
        // 0x20 is 1 << 5; the masked value is 0x20 when the bit is set and 0 when it is clear.
        assertEquals(0x20, band.kept(0x66)[0] & 0x20);
        NotificationHelper.showDndNotification(app, paired.address, true);
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The DND notification is expected to be the only one in the tray, so it is taken as the
        // first.
        Notification dnd = shadowOf(tray).getAllNotifications().get(0);

        // Delivers the action's saved intent directly, as tapping the action would.
        new DNDNotificationReciever().onReceive(app, shadowOf(dnd.actions[0].actionIntent).getSavedIntent());
        // An empty BLE task queue means the settings write has been sent to the band.
        BandPhone.runUntil(10000, () -> BLETaskQueue.getInstance().size() == 0);

        assertEquals(0, NabuSettingsManager.getInstance().loadSettings(app, "BAND0016").DND);
        assertTrue(shadowOf(tray).getAllNotifications().isEmpty());
        assertEquals(0, band.kept(0x66)[0] & 0x20);
    }
}
