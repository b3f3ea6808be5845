/*
 * Robolectric tests that drive the steps screens from the signed-in dashboard. setUp signs in
 * before every test, and openStepsSummary starts the app, taps today's steps row and checks that
 * ActivityFitnessSummary opened, so tests store their data before calling it. From there each test
 * walks through screens.follow() and checks chart bars and texts, except the last, which posts a
 * parsed live packet on the event bus and checks whose totals PairingManager keeps.
 */
package com.tallavik.android.nabuutility.views.fitness;

import static com.tallavik.android.nabuutility.views.main.ActivityMainTest.daysAgo;
import static com.tallavik.android.nabuutility.views.main.FragmentSummaryTest.bars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.event.FitnessDataParser;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMainTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** From the steps summary list: the day's quarter-hour chart and its landscape form, and the trends. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFitnessSummaryTest {
    private Application app;
    private Screens screens;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ActivityMainTest.signIn(app);
    }

    /** Signed in, from the launcher to the dashboard, then its steps row. */
    private void openStepsSummary() {
        screens = ActivityMainTest.startMain();
        // Today's dashboard page is found by its exact start time; follow() must report that the
        // click opened a new screen.
        ActivityMainTest.page(screens, daysAgo(app, 0)).findViewById(R.id.rlSteps).performClick();
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof ActivityFitnessSummary);
    }

    /**
     * Only the timestamp and step count are set, since the day chart is checked on steps alone.
     */
    private static Fitness quarter(long time, int steps) {
        Fitness f = new Fitness();
        f.recordTimeStamp = time;
        f.steps = steps;
        return f;
    }

    @Test
    public void todaysRowOpensTheQuarterHourChartAndItsLandscapeForm() {
        long today = daysAgo(app, 0);
        ActivityMainTest.putDay(app, today, 3000, 2000, 100, 20);
        List<Fitness> quarters = new ArrayList<>();
        // Records at 08:00, 08:15 (900000 ms later) and 12:00 today; a 96-slot chart puts hour h,
        // quarter q at slot 4h + q, so slots 32, 33 and 48.
        quarters.add(quarter(today + 8 * 3600000L, 700));
        quarters.add(quarter(today + 8 * 3600000L + 900000L, 1500));
        quarters.add(quarter(today + 12 * 3600000L, 800));
        DatabaseProvider.getInstance().getFitnessDao(app).replaceRange(quarters);
        openStepsSummary();

        ListView list = screens.current.findViewById(R.id.listview);
        // Position 1 must be today's row, because the opened day has to show the 3,000 steps
        // stored for today.
        list.performItemClick(null, 1, 1);
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof ActivityFitnessDay);
        assertEquals("3,000", ((TextView) screens.current.findViewById(R.id.tvValue)).getText().toString());
        List<BarEntry> day = bars(screens.current.findViewById(R.id.barchart));
        // 96 bars is 24 hours times four quarters; empty slots are not checked.
        assertEquals(96, day.size());
        assertEquals(700f, day.get(32).getVal(), 0f);
        assertEquals(1500f, day.get(33).getVal(), 0f);
        assertEquals(800f, day.get(48).getVal(), 0f);

        screens.current.findViewById(R.id.btnExpand).performClick();
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof ActivityFitnessDay_Land);
        // Only a visible F_DailyDetails counts; the test returns on the first match and otherwise
        // fails with the screen description.
        for (Fragment f : screens.current.getFragmentManager().getFragments()) {
            if (f instanceof F_DailyDetails && f.isVisible()) {
                List<BarEntry> land = bars(f.getView().findViewById(R.id.barchart));
                assertEquals(1500f, land.get(33).getVal(), 0f);
                return;
            }
        }
        throw new AssertionError("no day chart:\n" + screens.describe());
    }

    @Test
    public void chartOpensTheWeekMonthThreeMonthAndYearTrends() {
        // Day d ago holds 100 * (d + 1) steps (today 100, yesterday 200, ...), so every bar's
        // value identifies its day.
        for (int d = 0; d < 40; d++) {
            ActivityMainTest.putDay(app, daysAgo(app, d), 100 * (d + 1), 80 * (d + 1), 10, 5);
        }
        openStepsSummary();
        screens.current.findViewById(R.id.barchart).performClick();
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof ActivityFitnessDetails);

        // week and month: one bar a day, newest last; three months: one a week (from Monday); year: one a month
        assertEquals(100f, last(F_WeeklyDetails.class, 0), 0f);
        // The week total is 100 + 200 + ... + 700 = 2,800, and 2,800 / 7 gives the 400 average.
        assertTrue(screens.describe(), screens.shows("2,800 Steps") && screens.shows("Daily average: 400"));
        assertEquals(100f, last(F_MonthlyDetails.class, 0), 0f);
        // Thirty days give 100 * (1 + ... + 30) = 100 * 465 = 46,500.
        assertTrue(screens.shows("46,500 Steps"));
        // The expected bars use the app's own DateTimeUtils, so week and month boundaries match
        // the app's calendar whatever today is.
        long week = DateTimeUtils.startOfWeek(app, daysAgo(app, 0)).getTime();
        long month = DateTimeUtils.startOfMonth(app, daysAgo(app, 0));
        float thisWeek = 0, lastWeek = 0, thisMonth = 0, lastMonth = 0;
        for (int d = 0; d < 40; d++) {
            long w = DateTimeUtils.startOfWeek(app, daysAgo(app, d)).getTime();
            long m = DateTimeUtils.startOfMonth(app, daysAgo(app, d));
            thisWeek += w == week ? 100 * (d + 1) : 0;
            // One millisecond before this week's start falls in the previous week, so
            // startOfWeek(week - 1) is last week's start; month - 1 works the same way for months.
            lastWeek += w == DateTimeUtils.startOfWeek(app, week - 1).getTime() ? 100 * (d + 1) : 0;
            thisMonth += m == month ? 100 * (d + 1) : 0;
            lastMonth += m == DateTimeUtils.startOfMonth(app, month - 1) ? 100 * (d + 1) : 0;
        }
        assertEquals(thisWeek, last(F_ThreeMonthDetails.class, 0), 0f);
        assertEquals(lastWeek, last(F_ThreeMonthDetails.class, 1), 0f);
        assertEquals(thisMonth, last(F_YearlyDetails.class, 0), 0f);
        assertEquals(lastMonth, last(F_YearlyDetails.class, 1), 0f);
    }

    /** The value of the bar the given number of places before the newest one, on the given tab's chart. */
    private float last(Class<?> tab, int back) {
        for (Fragment f : screens.current.getFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                List<BarEntry> b = bars(f.getView().findViewById(R.id.barchart));
                return b.get(b.size() - 1 - back).getVal();
            }
        }
        throw new AssertionError(tab.getSimpleName() + " not shown:\n" + screens.describe());
    }

    /** Live totals from a connected band that is not the selected one are not kept as the selected band's. */
    @Test
    public void liveTotalsFromAnotherBandAreNotKeptAsTheSelectedBands() {
        openStepsSummary();
        WearableDevice band = new WearableDevice();
        band.address = "AA:BB:CC:DD:EE:01";
        band.deviceId = "B1";
        band.model = "03";
        // The selected band, ending in 01, is also marked connected and given stored details of
        // 4,321 steps.
        PairingManager.getInstance().selectDevice(app, band);
        PairingManager.getInstance().getConnectedAddresses().add(band.address);
        NabuFitnessDetails own = new NabuFitnessDetails();
        own.steps = 4321;
        PairingManager.getInstance().setFitnessDetails(app, own);

        // A 17-byte packet with only its first byte set is attributed to the address ending in 02;
        // settle() lets the bus deliver it before the check.
        byte[] live = new byte[17];
        live[0] = 20;
        EventBusWrapper.getInstance().postEvent(new FitnessDataParser(app, "AA:BB:CC:DD:EE:02", live));
        screens.settle();
        assertEquals(4321, PairingManager.getInstance().getFitnessDetails().steps);
    }
}
