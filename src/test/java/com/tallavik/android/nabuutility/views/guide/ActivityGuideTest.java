package com.tallavik.android.nabuutility.views.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.setup.ActivityPostSetup;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityGuideTest {

    /**
     * E4: the four guide pages lead to the post-setup screen. With the new band connected, that
     * screen pushes its state to the band: prepareDevice and resetState queue their writes, then
     * syncDeviceTime calls BleCommandSender.setClock, whose header is an empty byte literal, and
     * ByteBuffer.allocate(header[1]) fails in onCreate: settings, goals, the sync alarm and the
     * sync are not reached.
     */
    @Test
    public void guideLeadsToPostSetupWhichStopsAtTheClock() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:14";
        paired.deviceId = "BAND0014";
        paired.model = "03";
        PairingManager.getInstance().selectDevice(app, paired);
        PairingManager.getInstance().getPendingAddresses().add(paired.address);
        NabuSettings settings = new NabuSettings();
        settings.DeviceID = paired.deviceId;
        settings.Model = "03";
        NabuSettingsManager.getInstance().saveSettings(app, paired.deviceId, settings, true);

        Screens screens = new Screens().open(new Intent(app, ActivityGuide.class));
        for (int page = 1; page <= 4; page++) {
            screens.current.findViewById(R.id.btnNext).performClick();
            screens.settle();
        }
        Intent next = screens.nextStarted();
        assertEquals(ActivityPostSetup.class.getName(), next.getComponent().getClassName());
        RuntimeException stop = null;
        try {
            screens.open(next);
        } catch (RuntimeException e) {
            stop = e;
        }
        Throwable cause = stop;
        while (!(cause instanceof ArrayIndexOutOfBoundsException)) {
            cause = cause.getCause();
        }
        assertEquals("setClock", cause.getStackTrace()[0].getMethodName());
        assertTrue(Arrays.toString(cause.getStackTrace()).contains("syncDeviceTime"));
    }
}
