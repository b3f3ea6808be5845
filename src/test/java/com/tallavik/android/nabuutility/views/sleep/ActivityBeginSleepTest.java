package com.tallavik.android.nabuutility.views.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The sleep timer (H3). Nothing in the app starts ActivityBeginSleep, so the test opens it as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBeginSleepTest {

    @Test
    public void countsTheMinutesAndAwakeStoresTheSpan() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMainTest.signIn(app);
        Screens screens = new Screens().open(new Intent(app, ActivityBeginSleep.class));
        long start = System.currentTimeMillis();
        screens.current.onBackPressed();
        assertTrue(!screens.current.isFinishing()); // no leaving while asleep

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(95).plusSeconds(20));
        assertTrue(screens.describe(), screens.shows("95 " + app.getString(R.string.min)));
        // the looper's clock moved 95 minutes, the wall clock did not: start the span 95 minutes earlier
        ((ActivityBeginSleep) screens.current).startTime.add(Calendar.MINUTE, -95);
        screens.current.findViewById(R.id.btnAwake).performClick();
        screens.await(() -> ActivityLogSleepTest.uploadStarted(app));
        List<SleepDetails> spans = DatabaseProvider.getInstance().getHeartRateDao(app)
                .getDetailsBetween(start - 7200000L, System.currentTimeMillis());
        assertEquals(1, spans.size());
        assertEquals(95, spans.get(0).getData().size());

        screens.settle().tap(app.getString(R.string.sleep_timer_view_summary));
        assertTrue(screens.current.isFinishing());
    }
}
