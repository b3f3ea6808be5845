package com.tallavik.android.nabuutility.views.settings;

import static com.tallavik.standin.band.BandPhone.failingMethod;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityWatchSettingsTest {
    private Application app;

    @Before
    public void signedInWithPairedWatch() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:26";
        paired.model = "04";
        paired.deviceId = "BAND0026";
        PairingManager.getInstance().selectDevice(app, paired);
    }

    private NabuSettings stored() {
        return NabuSettingsManager.getInstance().loadSettings(app, "BAND0026");
    }


    /**
     * K6: the screen stores Singapore as the first world city. Turning automatic time sync on is
     * stored and queues the band's sync request (0x67); the flags write that follows (sendFlags)
     * fails at the empty header literal. Setting the watch by hand opens a screen whose first
     * clock read (sendModeOff → sendMode) fails the same way, in its onCreate.
     */
    @Test
    public void autoTimeSyncIsStoredAndManualSettingStopsAtTheClockRead() {
        NabuSettings settings = stored();
        settings.AutomaticTimeSync = 0;
        NabuSettingsManager.getInstance().saveSettings(app, "BAND0026", settings, false);
        Screens s = new Screens().open(new Intent(app, ActivityWatchSettings.class));
        assertEquals("Asia/Singapore", stored().getCity().timeZoneID);
        CompoundButton auto = s.current.findViewById(R.id.swWatchTime);
        int queued = BLETaskQueue.getInstance().size();
        assertEquals("sendFlags", failingMethod(() -> auto.setChecked(true)));
        assertEquals(1, stored().AutomaticTimeSync);
        assertEquals(queued + 1, BLETaskQueue.getInstance().size());

        s.current.findViewById(R.id.rlSetWatchManually).performClick();
        s.settle();
        assertEquals("sendMode", failingMethod(s::follow));
    }
}
