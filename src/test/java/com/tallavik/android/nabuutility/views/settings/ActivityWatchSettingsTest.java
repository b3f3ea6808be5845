/*
 * Tests the watch settings screens with a synced "04" StandInBand. The first test follows the
 * manual-set path. It waits for the watch's time to be read back, then hands the screen a zone as
 * the picker's result and sets 10:30 in the time dialog. After saving, it reads the two time
 * records the watch keeps. The second test checks that a screen closed right after an
 * authentication event shows no progress dialog when its delayed work comes due.
 */
package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.event.AuthenticationSuccessEvent;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityWatchSettingsTest {

    /**
     * Setting the watch by hand starts from the clock it reads back from the watch; 10:30 and
     * a world time of GMT +09:00, saved, are the times the watch then holds.
     */
    @Test
    public void watchSetByHandHoldsThePickedTimes() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand watch = new StandInBand("C0:FF:EE:00:00:26", "04", "1234");
        PairedBand.synced(app, watch);
        Screens s = new Screens().open(new Intent(app, ActivityWatchSettings.class));
        s.current.findViewById(R.id.rlSetWatchManually).performClick();
        s.settle();
        assertTrue(s.follow());
        ActivityManuallySetWatch screen = (ActivityManuallySetWatch) s.current;
        // Up to sixty seconds are allowed because the clock must be read back from the watch
        // before tvWatchTime has any text.
        assertTrue(BandPhone.runUntil(60000, () -> screen.tvWatchTime.getText().length() > 0));

        screen.findViewById(R.id.rlSetWorldTime).performClick();
        s.settle();
        // The zone picker's result is delivered by hand with the intent the screen started, so the
        // picker itself never runs.
        shadowOf(screen).receiveResult(s.nextStarted(), Activity.RESULT_OK, new Intent().putExtra("GMT", "GMT +09:00"));
        screen.findViewById(R.id.rlSetWatchTime).performClick();
        s.settle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Save must be enabled once a time has been picked. The click then sends both times.
        assertTrue(screen.btnSave.isEnabled());
        screen.btnSave.performClick();

        // The test waits for slot 1, the world time record, before reading either slot.
        assertTrue(BandPhone.runUntil(10000, () -> watch.watchTime(1) != null));
        // slot, toggle, yy M d H m s, weekday, zone hours, minutes, sign
        assertArrayEquals(new byte[]{10, 30}, Arrays.copyOfRange(watch.watchTime(0), 5, 7));
        // Bytes 9 to 11 of slot 1 are zone hours, zone minutes and sign. GMT +09:00 gives 9, 0, 0,
        // so a sign of 0 is the positive case.
        assertArrayEquals(new byte[]{9, 0, 0}, Arrays.copyOfRange(watch.watchTime(1), 9, 12));
    }

    /** Closed within the ten seconds after the watch authenticates: nothing is shown on the closed screen. */
    @Test
    public void closedSoonAfterTheWatchAuthenticatesShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand watch = new StandInBand("C0:FF:EE:00:00:27", "04", "1234");
        PairedBand.synced(app, watch);
        ActivityController<ActivityWatchSettings> screen = Robolectric.buildActivity(ActivityWatchSettings.class,
                new Intent(app, ActivityWatchSettings.class)).setup();
        // The event is posted while the screen is live. The screen is then finished and taken
        // through pause, stop and destroy.
        EventBusWrapper.getInstance().postEvent(new AuthenticationSuccessEvent(watch.address));
        screen.get().finish();
        screen.pause().stop().destroy();
        // Idling the main looper for eleven seconds runs past the ten-second window. Any dialog
        // scheduled after authentication would therefore have come due before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(screen.get().progressDialog.isShowing());
    }
}
