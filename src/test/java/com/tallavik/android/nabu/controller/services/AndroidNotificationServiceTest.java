package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationServiceTest {
    private Application app;

    @Before
    public void signedInWithPairedBand() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:11";
        paired.model = "03";
        paired.deviceId = "BAND0011";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
    }

    private StatusBarNotification posted(String pkg, int id) {
        Notification n = new Notification.Builder(app, "chat").setContentTitle("Ann")
                .setContentText("See you at eight").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    /**
     * J1: a white-listed app's notification starts the band sync and is sent 5 s later; an app
     * off the white-list is dropped. sendNotificationText's header is built on an empty literal,
     * so the send fails there (caught) and nothing reaches the BLE queue.
     */
    @Test
    public void whiteListedNotificationIsForwardedUpToTheEmptyHeader() {
        NotificationWhiteListManager.getInstance().saveWhiteList(app, Collections.singleton("com.example.chat"));
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started
        }
        AndroidNotificationService service = Robolectric.buildService(AndroidNotificationService.class).create().get();
        service.onNotificationPosted(posted("com.example.other", 1));
        assertNull(shadowOf(app).getNextStartedService());

        service.onNotificationPosted(posted("com.example.chat", 2));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        int queued = BLETaskQueue.getInstance().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(queued, BLETaskQueue.getInstance().size());
    }
}
