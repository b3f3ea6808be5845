package com.tallavik.android.nabuutility.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.StringValue;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** N3: a third-party app switches the live feed on through NabuListener and gets live data and pulses. */
@RunWith(RobolectricTestRunner.class)
public class NabuListenerTest {

    private static Intent sent(Application app, String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void enablingStartsSyncAndRelaysLiveDataAndPulsesUntilDisabled() {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.newProcess();
        WearableDevice band = new WearableDevice();
        band.address = "C0:11:22:33:44:55";
        band.deviceId = "band-1";
        PairingManager.getInstance().selectDevice(app, band);

        app.sendBroadcast(new Intent().setClass(app, NabuListener.class).putExtra("IS_ENABLE", true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OpenService.class.getName(), start.getComponent().getClassName());
        ServiceController<OpenService> service = Robolectric.buildService(OpenService.class, start).create().startCommand(0, 1);

        assertTrue(PairingManager.getInstance().getConnectedAddresses().contains(band.address));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(sent(app, "com.tallavik.android.nabuutility.live").hasExtra("LIVEDATA"));

        EventBusWrapper.getInstance().postEvent(new StringValue("[{\"id\":\"band-2\"}]"));
        new Screens().await(() -> sent(app, "com.tallavik.android.nabuutility.pulse") != null);
        assertEquals("[{\"id\":\"band-2\"}]", sent(app, "com.tallavik.android.nabuutility.pulse").getStringExtra("PULSE"));

        service.withIntent(new Intent(app, OpenService.class).putExtra("IS_ENABLE", false)).startCommand(0, 2);
        assertFalse(PairingManager.getInstance().getConnectedAddresses().contains(band.address));
        service.destroy();
    }
}
