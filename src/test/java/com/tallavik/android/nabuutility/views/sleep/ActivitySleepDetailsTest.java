package com.tallavik.android.nabuutility.views.sleep;

import static com.tallavik.android.nabuutility.views.main.ActivityMainTest.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.FitnessUploadService;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMainTest;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/**
 * Logging and editing a night and timing a nap from the sleep screen's action bar: the
 * day chart shows each when the screen comes back, and the upload puts each on the servers' replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySleepDetailsTest {
    private Application app;
    private Screens screens;
    private State.Account account;

    private String dayChart(long day) {
        for (Fragment f : screens.current.getFragmentManager().getFragments()) {
            if (f instanceof FragmentDailySleep && f.getArguments().getLong("param1") == day && f.isVisible()) {
                return ((TextView) f.getView().findViewById(R.id.tvSleepDuration)).getText().toString();
            }
        }
        throw new AssertionError("day " + day + " not shown:\n" + screens.describe());
    }

    /** Taps the button that closes the screen; back on the sleep screen, which reads the days again. */
    private void close(String button) {
        screens.tap(button).await(() -> screens.current.isFinishing());
        assertTrue(screens.back());
        assertTrue(screens.current instanceof ActivitySleepDetails);
    }

    /** Runs the upload that the screen asked for once it stored the sleep; awaits the servers' replacement's sleep. */
    private void uploaded(String serverSleep) {
        screens.await(() -> CloudRun.requested(true).contains(FitnessUploadService.class.getName()));
        // the service posts the sleep upload 100 ms after it runs
        screens.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return serverSleep.equals(serverSleep());
        });
    }

    private String serverSleep() {
        StringBuilder out = new StringBuilder();
        synchronized (StubServer.state()) {
            for (Object[] s : account.sleep) {
                out.append(s[0]).append('-').append(s[1]).append(' ');
            }
        }
        return out.toString();
    }

    /** A signed-in user with a band; the dashboard's sleep row for the day opens the sleep screen on it. */
    private void openOn(long day) {
        app = RuntimeEnvironment.getApplication();
        String email = ActivityMainTest.signIn(app);
        account = StubServer.state().accountsByEmail.get(email);
        WearableDevice band = new WearableDevice();
        band.deviceId = "B1";
        band.address = "AA:BB:CC:DD:EE:01";
        band.model = "03";
        PairingManager.getInstance().addDevice(app, band);
        screens = new Screens().open(new Intent(app, ActivitySleepDetails.class).putExtra(PrefKeys.extraStartTime, day));
    }

    /** Sets the time of the picker that the view opens. */
    private void pick(int view, int hour, int minute) {
        screens.current.findViewById(view).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.settle();
    }

    @Test
    public void theWeekChartShowsANightLoggedWhileItIsShown() {
        openOn(daysAgo(RuntimeEnvironment.getApplication(), 1));
        screens.current.findViewById(R.id.rb1w).performClick();
        screens.settle();
        screens.tap(app.getString(R.string.log_sleep));
        assertTrue(screens.follow());
        pick(R.id.rlStartTime, 23, 15);
        pick(R.id.rlEndTime, 6, 5);
        close(app.getString(R.string.log_sleep_save));
        TextView average = screens.current.findViewById(R.id.tvAverage);
        screens.await(() -> average.getText().toString().endsWith(" 6h 50m"));
    }

    @Test
    public void logsANightEditsItAndTimesANapFromTheActionBar() {
        long day = daysAgo(RuntimeEnvironment.getApplication(), 1);
        long today = daysAgo(RuntimeEnvironment.getApplication(), 0);
        openOn(day);

        // a new night for the shown day runs from 23:00 the evening before to 10:00
        screens.tap(app.getString(R.string.log_sleep));
        assertTrue(screens.follow());
        assertTrue(screens.describe(), screens.current instanceof ActivityLogSleep && screens.shows(app.getString(R.string.previous_day_cap)));
        close(app.getString(R.string.log_sleep_save));
        uploaded((day - 3600000L) / 1000 + "-" + (day + 36000000L) / 1000 + " ");
        assertEquals("11h 0m", dayChart(day));

        // the day has a night now: the same item edits it
        screens.tap(app.getString(R.string.log_sleep));
        assertTrue(screens.follow());
        assertTrue(screens.describe(), screens.shows(app.getString(R.string.edit_sleep)));
        pick(R.id.rlStartTime, 1, 30);
        close(app.getString(R.string.log_sleep_save));
        uploaded((day + 5400000L) / 1000 + "-" + (day + 36000000L) / 1000 + " ");
        assertEquals("8h 30m", dayChart(day));

        screens.tap(app.getString(R.string.begin_sleep));
        assertTrue(screens.follow());
        screens.current.onBackPressed();
        assertFalse(screens.current.isFinishing()); // no leaving while asleep
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30).plusSeconds(20));
        assertTrue(screens.describe(), screens.shows("30 " + app.getString(R.string.min)));
        // the looper's clock moved 30 minutes, the wall clock did not: start the nap 30 minutes earlier
        Calendar start = ((ActivityBeginSleep) screens.current).startTime;
        start.add(Calendar.MINUTE, -30);
        screens.tap(app.getString(R.string.sleep_timer_awake_button));
        long napStart = start.getTimeInMillis() / 1000;
        uploaded((day + 5400000L) / 1000 + "-" + (day + 36000000L) / 1000 + " " + napStart + "-" + (napStart + 1800) + " ");
        close(app.getString(R.string.sleep_timer_view_summary));
        ViewPager pager = screens.current.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        screens.settle();
        assertEquals("30m", dayChart(today));
        assertEquals("8h 30m", dayChart(day));
    }
}
