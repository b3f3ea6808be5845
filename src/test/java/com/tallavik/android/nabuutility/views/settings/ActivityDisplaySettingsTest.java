/*
 * With a paired, synced band, picks item 2 in the brightness dialog and item 1 in the screen
 * timeout dialog, then checks the single byte the band holds under 0x6B and under 0x6D.
 */
package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityDisplaySettingsTest {

    /** Low brightness and a 10 s screen timeout, picked on the screen, are what the band then holds. */
    @Test
    public void brightnessAndScreenTimeoutReachTheBand() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:21", "03", "1234");
        PairedBand.synced(app, band);

        Screens s = new Screens().open(new Intent(app, ActivityDisplaySettings.class));
        s.current.findViewById(R.id.llBrightness).performClick();
        s.settle();
        // Item 2 of the brightness list; afterwards the band holds 0x3F under 0x6B.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        s.current.findViewById(R.id.llScreenTimeout).performClick();
        s.settle();
        // Item 1 of the timeout list, the 10 s choice, which the band holds as the byte 10 under
        // 0x6D.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Waits for the timeout byte; the wait's result is not asserted, and the array checks on
        // the next lines decide the test.
        BandPhone.runUntil(5000, () -> band.kept(0x6D)[0] == 10);
        assertArrayEquals(new byte[]{0x3F}, band.kept(0x6B));
        assertArrayEquals(new byte[]{10}, band.kept(0x6D));
    }
}
