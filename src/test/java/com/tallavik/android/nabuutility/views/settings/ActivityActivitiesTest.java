/*
 * With a paired, synced band, switches off the first visible switch that is on in the activities
 * list and waits for the band's bytes under 0x6E to change.
 */
package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
public class ActivityActivitiesTest {

    /** Switching distance off (the first switch on; steps, the main goal, has none) reaches the band as its new menu order. */
    @Test
    public void menuSwitchReachesTheBand() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:32", "03", "1234");
        PairedBand.synced(app, band);
        Screens s = new Screens().open(new Intent(app, ActivityActivities.class));

        ViewGroup rows = s.current.findViewById(R.id.lvActivities);
        CompoundButton on = null;
        // Scans the rows from the top and stops at the first whose swActive switch exists, is
        // visible and is checked; rows without one are passed over.
        for (int i = 0; i < rows.getChildCount() && on == null; i++) {
            CompoundButton sw = rows.getChildAt(i).findViewById(R.id.swActive);
            on = sw != null && sw.getVisibility() == View.VISIBLE && sw.isChecked() ? sw : null;
        }
        on.setChecked(false);
        // Waits until byte 1 under 0x6E is 1, then compares all eight bytes.
        assertTrue(BandPhone.runUntil(5000, () -> band.kept(0x6E)[1] == 1));
        assertArrayEquals(new byte[]{0, 1, 2, 0, 4, 5, 0, 0}, band.kept(0x6E));
    }
}
