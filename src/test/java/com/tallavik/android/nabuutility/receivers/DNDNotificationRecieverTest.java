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
import com.tallavik.android.nabu.controller.utils.NotificationHelper;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DNDNotificationRecieverTest {

    /**
     * J6: the tray's "turn off DND" action reaches this receiver, which stores DND off and removes
     * the tray notification; the band write (setLocaleSettings) is built on an empty header
     * literal and fails there, before the PairingEvent.
     */
    @Test
    public void trayActionTurnsDndOffAndItsBandWriteStopsAtTheEmptyHeader() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:16";
        paired.model = "03";
        paired.deviceId = "BAND0016";
        PairingManager.getInstance().selectDevice(app, paired);
        NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(app, "BAND0016");
        settings.DND = 1;
        NabuSettingsManager.getInstance().saveSettings(app, "BAND0016", settings, false);
        NotificationHelper.showDndNotification(app, paired.address, true);
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification dnd = shadowOf(tray).getAllNotifications().get(0);

        String stop = null;
        try {
            new DNDNotificationReciever().onReceive(app, shadowOf(dnd.actions[0].actionIntent).getSavedIntent());
        } catch (ArrayIndexOutOfBoundsException e) {
            stop = e.getStackTrace()[0].getMethodName();
        }
        assertEquals(0, NabuSettingsManager.getInstance().loadSettings(app, "BAND0016").DND);
        assertTrue(shadowOf(tray).getAllNotifications().isEmpty());
        assertEquals("setLocaleSettings", stop);
    }
}
