package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationServiceTest {

    /**
     * An app off the white-list is dropped; a white-listed app's notification, while the band
     * is not connected, starts a sync and is sent 5 s later; the band decodes the title and body
     * under the owner key and shows them.
     */
    @Test
    public void whiteListedNotificationIsShownOnTheBand() {
        Application app = RuntimeEnvironment.getApplication();
        // BandPhone is reset and Bluetooth switched on before pairing, so state left by an earlier
        // test does not leak in.
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:11";
        paired.model = "03";
        paired.deviceId = "BAND0011";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        String token = ServiceLocator.getInstance().getAccountApi().getSessionToken(app);
        // The band's owner key comes from the same session token the app uses, so the band can
        // decode the text the app sends.
        StandInBand band = new StandInBand(paired.address, "03", "1234")
                .ownedBy(UuidEncoder.getInstance().deriveKey(token)).switchOn();
        // Only com.example.chat is white-listed, which is why the first posting below comes from
        // another package.
        NotificationWhiteListManager.getInstance().saveWhiteList(app, Collections.singleton("com.example.chat"));
        Notification n = new Notification.Builder(app, "chat").setContentTitle("Ann")
                .setContentText("See you at eight, by the old harbour gate").setSmallIcon(android.R.drawable.ic_dialog_info).build();

        // Services started during sign-in are drained here, so the check after the first posting
        // sees only what that posting caused.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started
        }
        AndroidNotificationService service = Robolectric.buildService(AndroidNotificationService.class).create().get();
        service.onNotificationPosted(new StatusBarNotification("com.example.other", "com.example.other", 1, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // No started service means the off-list notification was dropped before any sync began.
        assertNull(shadowOf(app).getNextStartedService());

        service.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 2, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));

        String[] text = {"Ann", "See you at eight, by the old harbour gate"};
        // The Looper is run for up to 15000 ms until the band shows exactly this title and body.
        // That covers the 5-second send delay and the sync.
        BandPhone.runUntil(15000, () -> Arrays.equals(text, band.shown()));
        assertArrayEquals(text, band.shown());
    }
}
