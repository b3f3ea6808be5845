package com.tallavik.android.nabuutility.views.settings;

import static com.tallavik.standin.band.BandPhone.failingMethod;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityDisplaySettingsTest {
    private Application app;

    @Before
    public void signedInWithPairedBand() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:21";
        paired.model = "03";
        paired.deviceId = "BAND0021";
        PairingManager.getInstance().selectDevice(app, paired);
    }

    private NabuSettings stored() {
        return NabuSettingsManager.getInstance().loadSettings(app, "BAND0021");
    }


    /**
     * K1: the clock style and brightness choices are stored; their band writes
     * (setDoubleTapAction, setBrightness) are built on empty header literals and fail there.
     */
    @Test
    public void clockStyleAndBrightnessAreStoredAndTheirWritesStopAtTheEmptyHeader() {
        Screens s = new Screens().open(new Intent(app, ActivityDisplaySettings.class));
        s.current.findViewById(R.id.llClockStyle).performClick();
        s.settle();
        assertEquals("setDoubleTapAction", failingMethod(
                () -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2)));
        s.current.findViewById(R.id.llBrightness).performClick();
        s.settle();
        assertEquals("setBrightness", failingMethod(
                () -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0)));
        assertEquals(2, stored().ClockFormat);
        assertEquals(3, stored().Brightness);
    }
}
