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
public class ActivitySleepSettingTest {
    private Application app;

    @Before
    public void signedInWithPairedBand() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:22";
        paired.model = "03";
        paired.deviceId = "BAND0022";
        PairingManager.getInstance().selectDevice(app, paired);
    }

    private NabuSettings stored() {
        return NabuSettingsManager.getInstance().loadSettings(app, "BAND0022");
    }


    /**
     * H7: the automatic sleep switch is stored, then published: the band write (syncSettings,
     * first setLocaleSettings) is built on an empty header literal and fails there, before the
     * settings upload.
     */
    @Test
    public void autoSleepIsStoredAndItsWriteStopsAtTheEmptyHeader() {
        Screens s = new Screens().open(new Intent(app, ActivitySleepSetting.class));
        CompoundButton auto = s.current.findViewById(R.id.swAutoSleep);
        boolean on = !auto.isChecked();
        assertEquals("setLocaleSettings", failingMethod(() -> auto.setChecked(on)));
        assertEquals(on ? 1 : 0, stored().AutomaticSleepTracking);
    }
}
