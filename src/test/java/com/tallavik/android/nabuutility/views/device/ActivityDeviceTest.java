/*
 * Pairs a model 02 StandInBand through PairedBand.synced and opens ActivityDevice. It then picks
 * the second entry of the double-tap dialog and checks the byte the band keeps for that setting.
 */
package com.tallavik.android.nabuutility.views.device;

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
public class ActivityDeviceTest {

    /** On the X band's device screen, "show battery" picked for a double tap is the action the band then holds. */
    @Test
    public void doubleTapActionReachesTheXBand() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:28", "02", "1234");
        PairedBand.synced(app, band);

        Screens s = new Screens().open(new Intent(app, ActivityDevice.class));
        s.current.findViewById(R.id.rlDoubleTap).performClick();
        s.settle();
        // Item 1, the second entry, is the show battery action, and the band should then keep 2.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        BandPhone.runUntil(5000, () -> band.kept(0x75)[0] == 2);
        // The whole array is compared, so a longer value fails even when its first byte is 2.
        assertArrayEquals(new byte[]{2}, band.kept(0x75));
    }
}
