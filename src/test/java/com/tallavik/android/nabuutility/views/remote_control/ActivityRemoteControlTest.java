package com.tallavik.android.nabuutility.views.remote_control;

import static com.tallavik.standin.band.BandPhone.failingMethod;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class ActivityRemoteControlTest {
    private Application app;

    @Before
    public void signedInWithPairedBand() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:24";
        paired.model = "03";
        paired.deviceId = "BAND0024";
        PairingManager.getInstance().selectDevice(app, paired);
    }

    private NabuSettings stored() {
        return NabuSettingsManager.getInstance().loadSettings(app, "BAND0024");
    }


    /**
     * K4: switching the remote control on is stored (its band write, setRemoteControl, fails at
     * the empty header literal); the action row then opens the music page, where the chosen
     * action is stored and sent the same way.
     */
    @Test
    public void remoteControlSwitchAndMusicActionAreStored() {
        Screens s = new Screens().open(new Intent(app, ActivityRemoteControl.class));
        CompoundButton rc = s.current.findViewById(R.id.swRemoteControl);
        assertEquals("setRemoteControl", failingMethod(() -> rc.setChecked(!rc.isChecked())));
        assertEquals(1, stored().RemoteControl);

        s.current.findViewById(R.id.rlAction).performClick();
        s.settle();
        assertTrue(s.follow());
        assertEquals(ActivityRCDetail.class, s.current.getClass());
        assertEquals("setRemoteControl", failingMethod(() -> s.current.findViewById(R.id.rlAction3).performClick()));
        s.settle();
        assertEquals(3, stored().RemoteControlAction);
    }
}
