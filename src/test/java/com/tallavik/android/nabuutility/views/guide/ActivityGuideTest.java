package com.tallavik.android.nabuutility.views.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.setup.ActivityPostSetup;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ActivityGuideTest {

    /**
     * Right after pairing (the new band still connected and pending, its settings stored), the
     * four guide pages lead to the post-setup screen, which pushes the phone's state to the band:
     * its clock, its settings (brightness) and the user's goals with the main goal.
     */
    @Test
    public void guideLeadsToPostSetupWhichPushesClockSettingsAndGoalsToTheBand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        StandInBand band = new StandInBand("C0:FF:EE:00:00:14", "03", "1234").switchOn();
        WearableDevice paired = new WearableDevice();
        paired.address = band.address;
        paired.deviceId = band.serial;
        paired.model = "03";
        paired.pinCode = band.pin;
        BleCommandSender.getInstance().sendConnect(app, band.address, WearableDevice.DEFAULT_UUID);
        BleCommandSender.getInstance().setDevicePin(app, band.address, paired); // as pairing leaves the link
        // runUntil waits up to 10 seconds for the band to keep a 0x67 record and returns false on
        // timeout, which fails the test.
        assertTrue(BandPhone.runUntil(10000, () -> band.kept(0x67) != null));
        PairingManager.getInstance().selectDevice(app, paired);
        // The pending address, settings and goals are stored before the guide opens, ready for
        // post-setup to send.
        PairingManager.getInstance().getPendingAddresses().add(paired.address);
        NabuSettings settings = new NabuSettings();
        settings.DeviceID = paired.deviceId;
        settings.Model = "03";
        settings.Brightness = 2;
        NabuSettingsManager.getInstance().saveSettings(app, paired.deviceId, settings, true);
        Goals goals = new Goals();
        goals.steps = 12345;
        goals.mainGoal = Goals.MAIN_GOAL_CALORIES;
        PairingManager.getInstance().setGoals(app, goals);

        Screens screens = new Screens().open(new Intent(app, ActivityGuide.class));
        // Each Next tap is settled before the next; after the fourth, the screen started must be
        // post-setup.
        for (int page = 1; page <= 4; page++) {
            screens.current.findViewById(R.id.btnNext).performClick();
            screens.settle();
        }
        Intent next = screens.nextStarted();
        assertEquals(ActivityPostSetup.class.getName(), next.getComponent().getClassName());
        screens.open(next);
        // Waits up to 20 seconds for a 0x51 record, then reads it with the others.
        assertTrue(BandPhone.runUntil(20000, () -> band.kept(0x51) != null));

        // 0x3039 is 12345, the step goal set above, in big-endian order after a zero byte.
        assertArrayEquals(new byte[]{0, 0x30, 0x39}, Arrays.copyOf(band.kept(0x63), 3));
        assertEquals(Goals.MAIN_GOAL_CALORIES, band.kept(0x51)[0]);
        assertEquals(0x6f, band.kept(0x6B)[0]);
        byte[] clock = band.kept(0x56);
        Calendar set = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        set.clear();
        // Bytes 1 to 5 are read as year since 2000, month from 1, day, hour and minute in GMT;
        // Calendar months start at 0, hence the minus one. The time must lie within two minutes of
        // now.
        set.set(2000 + clock[1], clock[2] - 1, clock[3], clock[4], clock[5]);
        assertTrue(Math.abs(set.getTimeInMillis() - System.currentTimeMillis()) < 120000);
    }

    /** A rotation keeps the shown step and its stack; back on the first step leaves the guide for post-setup. */
    @Test
    public void rotationKeepsTheStepAndBackOnTheFirstStepLeavesTheGuide() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ActivityGuide> guide = Robolectric.buildActivity(ActivityGuide.class, new Intent(app, ActivityGuide.class)).setup();
        guide.get().findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed and rebuilt from saved state, as on a rotation.
        guide.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(F_Guide_2.class, guide.get().getFragmentManager().findFragmentById(R.id.flHolder).getClass());
        // Two entries after one Next: the first back press returns to step one, the second
        // finishes the guide and starts post-setup.
        assertEquals(2, guide.get().getFragmentManager().getBackStackEntryCount());

        guide.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        guide.get().onBackPressed();
        assertTrue(guide.get().isFinishing());
        assertEquals(ActivityPostSetup.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
