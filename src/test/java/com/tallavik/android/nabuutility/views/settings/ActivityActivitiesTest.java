package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityActivitiesTest {

    /**
     * K2: switching an activity row on the band menu off stores the new menu; its band write
     * (restoreSettings → setMenuOrder) is built on an empty header literal and fails there.
     */
    @Test
    public void menuSwitchIsStoredAndItsWriteStopsAtTheEmptyHeader() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:32";
        paired.model = "03";
        paired.deviceId = "BAND0032";
        PairingManager.getInstance().selectDevice(app, paired);
        Screens s = new Screens().open(new Intent(app, ActivityActivities.class));
        byte[] before = NabuSettingsManager.getInstance().loadSettings(app, "BAND0032").getMenu().getMenuOrder();

        ViewGroup rows = s.current.findViewById(R.id.lvActivities);
        CompoundButton on = null;
        for (int i = 0; i < rows.getChildCount() && on == null; i++) {
            CompoundButton sw = rows.getChildAt(i).findViewById(R.id.swActive);
            on = sw != null && sw.getVisibility() == View.VISIBLE && sw.isChecked() ? sw : null;
        }
        String stop = null;
        try {
            on.setChecked(false);
        } catch (ArrayIndexOutOfBoundsException e) {
            stop = e.getStackTrace()[0].getMethodName();
        }
        assertEquals("setMenuOrder", stop);
        byte[] after = NabuSettingsManager.getInstance().loadSettings(app, "BAND0032").getMenu().getMenuOrder();
        assertFalse(Arrays.equals(before, after));
    }
}
