/*
 * Tests two rows of the main screen's daily page. Each test stores data through ActivityMainTest
 * helpers, starts the main screen, clicks a row on today's page and follows into the activity that
 * row starts. It then checks the text shown and the bar values of the charts, which bars reads
 * through reflection. The sleep test finds one night's fragment by its day argument through night,
 * and reads that night's duration text through nightShown.
 */
package com.tallavik.android.nabuutility.views.main;

import static com.tallavik.android.nabuutility.views.main.ActivityMainTest.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Fragment;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.fitness.ActivityFitnessSummary;
import com.tallavik.android.nabuutility.views.sleep.ActivitySleepDetails;
import com.tallavik.android.nabuutility.views.sleep.FragmentDailySleep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The dashboard page's rows: the per-metric summary list and the sleep history with its day chart. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSummaryTest {
    private Application app;
    /**
     * Set by each test when it starts the main screen; night and nightShown look through its
     * current activity.
     */
    private Screens screens;

    /** The data handed to a chart: its bars, oldest first. */
    public static List<BarEntry> bars(BarChart chart) {
        // The chart's data is taken from its "data" field by reflection, and only the first data
        // set's entries are returned.
        BarData data = ReflectionHelpers.getField(chart, "data");
        return data.getDataSets().get(0).getEntries();
    }

    /**
     * Returns the visible FragmentDailySleep whose "param1" argument equals day, a value as
     * produced by daysAgo; if none matches, it fails with a description of the current screen.
     */
    private FragmentDailySleep night(long day) {
        for (Fragment f : screens.current.getFragmentManager().getFragments()) {
            if (f instanceof FragmentDailySleep && f.getArguments().getLong("param1") == day && f.isVisible()) {
                return (FragmentDailySleep) f;
            }
        }
        throw new AssertionError("night " + day + " not shown:\n" + screens.describe());
    }

    private String nightShown(long day) {
        return ((TextView) night(day).getView().findViewById(R.id.tvSleepDuration)).getText().toString();
    }

    /**
     * Each test starts signed in, and it stores its data before it starts the main screen.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ActivityMainTest.signIn(app);
    }

    @Test
    public void stepsRowOpensTheSummaryListAndItsSevenDayChart() {
        // Day d ago gets 1000 * (d + 1) steps, so today has 1000 and six days ago has 7000.
        for (int d = 0; d < 7; d++) {
            ActivityMainTest.putDay(app, daysAgo(app, d), 1000 * (d + 1), 700, 50, 10);
        }
        screens = ActivityMainTest.startMain();
        ActivityMainTest.page(screens, daysAgo(app, 0)).findViewById(R.id.rlSteps).performClick();
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof ActivityFitnessSummary);
        // The list shows today's 1000 steps formatted as "1,000".
        assertTrue(screens.describe(), screens.shows("1,000"));

        List<BarEntry> bars = bars((BarChart) screens.current.findViewById(R.id.barchart));
        assertEquals(7, bars.size());
        // Bars run oldest first, so bar i is day 6 - i ago with 1000 * (7 - i) steps: bar 0 is
        // 7000 and bar 6 is today's 1000.
        for (int i = 0; i < 7; i++) {
            assertEquals(1000f * (7 - i), bars.get(i).getVal(), 0f);
        }
    }

    @Test
    public void sleepRowOpensTheSleepHistoryWithTheDayChartAndTheWeekChart() {
        long today = daysAgo(app, 0);
        // Two days ago, sleep runs from minute 120 to minute 420 after that day's start, 300
        // minutes.
        ActivityMainTest.logSleep(app, daysAgo(app, 2) + 120 * 60000L, daysAgo(app, 2) + 420 * 60000L);
        // Today, sleep runs from minute 60 to minute 440, 380 minutes.
        ActivityMainTest.logSleep(app, today + 60 * 60000L, today + 440 * 60000L);
        screens = ActivityMainTest.startMain();
        ActivityMainTest.page(screens, today).findViewById(R.id.rlSleep).performClick();
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof ActivitySleepDetails);

        // 380 minutes is shown as "6h 20m".
        assertEquals("6h 20m", nightShown(today));
        // The day chart has 380 bars, one for each minute of tonight's sleep.
        assertEquals(380, bars((BarChart) night(today).getView().findViewById(R.id.barchart)).size());
        // the oldest night is the first page
        ((android.support.v4.view.ViewPager) ReflectionHelpers.getField(screens.current, "viewPager")).setCurrentItem(0);
        screens.settle();
        // 300 minutes is shown as "5h 0m".
        assertEquals("5h 0m", nightShown(daysAgo(app, 2)));

        // The one-week button switches to the chart with one bar per day.
        screens.current.findViewById(R.id.rb1w).performClick();
        screens.settle();
        List<BarEntry> week = bars(ReflectionHelpers.getField(screens.current, "mChart"));
        // The last bar is today's 380 minutes; the third from last, two days ago, is 300.
        assertEquals(380f, week.get(week.size() - 1).getVal(), 0f);
        assertEquals(300f, week.get(week.size() - 3).getVal(), 0f);
        // The daily average counts only the two nights that have sleep: (380 + 300) / 2 = 340
        // minutes, shown as "5h 40m".
        assertTrue(screens.describe(), screens.shows(app.getString(R.string.daily_avg) + " 5h 40m"));
    }
}
