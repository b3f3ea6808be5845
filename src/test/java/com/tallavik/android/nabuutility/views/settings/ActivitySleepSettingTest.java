/*
 * Confirms that flipping the auto-sleep switch on the sleep settings screen changes the flag a
 * synced band keeps, whatever value the sync left.
 */
package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySleepSettingTest {

    /** Automatic sleep tracking switched on reaches the band in its settings (0x66, first byte, top bit). */
    @Test
    public void autoSleepReachesTheBand() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:22", "03", "1234");
        PairedBand.synced(app, band);
        // The current bit is read first and the switch is set to its opposite, so the test works
        // whether the sync left tracking on or off. runUntil returns true only once the bit
        // differs from this starting value within five seconds.
        boolean before = (band.kept(0x66)[0] & 0x80) != 0;

        Screens s = new Screens().open(new Intent(app, ActivitySleepSetting.class));
        ((CompoundButton) s.current.findViewById(R.id.swAutoSleep)).setChecked(!before);
        assertTrue(BandPhone.runUntil(5000, () -> ((band.kept(0x66)[0] & 0x80) != 0) != before));
    }
}
