/*
 * Robolectric tests of the main screen, plus static helpers reused by the other screen tests.
 * signIn prepares a signed-in app and empties the store, putDay and logSleep write data, startMain
 * launches through the splash to ActivityMain, and daysAgo with page finds a day's dashboard page.
 * A test signs in, stores its data, then starts the app. started() opens each screen the drawer
 * launched, then makes the main screen current again so the next drawer tap acts on it.
 */
package com.tallavik.android.nabuutility.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.ServerDataHelper;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.tasks.SleepSyncTask;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.ActivityWebView;
import com.tallavik.android.nabuutility.views.about_app.ActivityAbout;
import com.tallavik.android.nabuutility.views.marketplace.ActivityMarketPlace;
import com.tallavik.android.nabuutility.views.profile.ActivityProfile;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Collections;

/** The main screen reached from the launcher when signed in: its drawer and the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private Application app;
    private Screens screens;

    /** A signed-in user on a BLE phone with the permissions granted, past the EULA and first-run welcome; returns the e-mail. */
    public static String signIn(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        NabuPrefs.setBoolean(app, "EULA_ACCEPT", true);
        CommonUtils.isFirstRun(app); // an earlier launch went past the first-run welcome
        String email = Accounts.signedIn(app);
        ServerDataHelper.getInstance(app).clearAllData(); // the store outlives a test (the DAOs are singletons)
        return email;
    }

    /** Starts the app from its launcher; the splash syncs with the servers' replacement and opens ActivityMain. */
    public static Screens startMain() {
        Screens screens = new Screens().start();
        // Waits up to 10 seconds for the splash to start its next screen and follows it; on
        // failure the assertion prints the screen description.
        screens.waitForScreen(10000).follow();
        assertTrue(screens.describe(), screens.current instanceof ActivityMain);
        return screens;
    }

    public static long daysAgo(Context c, int days) {
        // Days are stepped back through the app's calendar from today's start, so daysAgo(c, 0) is
        // today's start. Calendar.add keeps each result at a day start across month ends and days
        // not 24 hours long, where subtracting multiples of 86400000 would drift.
        java.util.Calendar cal = DateTimeUtils.getCalendar(c);
        cal.setTimeInMillis(DateTimeUtils.getTodayStart(c));
        cal.add(java.util.Calendar.DAY_OF_MONTH, -days);
        return cal.getTimeInMillis();
    }

    /** One day's totals into the store, as the sync writes them (FitnessHistoryDao.putHistoryList). */
    public static void putDay(Context c, long day, int steps, int meters, int calories, int activeMins) {
        FitnessHistory h = new FitnessHistory();
        // timestamp and recordDate are both the day start, the same value daysAgo returns.
        h.timestamp = day;
        h.recordDate = day;
        h.steps = steps;
        h.distanceWalked = meters;
        h.calories = calories;
        h.activeMins = activeMins;
        DatabaseProvider.getInstance().getDeviceDao(c).putHistoryList(Collections.singletonList(h));
    }

    /** A sleep span into the store through the app's own SleepSyncTask (mode 1, as a logged span is saved). */
    public static void logSleep(Context c, long start, long end) {
        final boolean[] stored = {false};
        // Runnable::run executes the task on the calling thread, and idling the main looper then
        // delivers its result. The callback writes into a one-element array because a lambda
        // captures only effectively final locals.
        new SleepSyncTask(new WeakReference<>(c), start, end, 1, result -> stored[0] = result).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored[0]);
    }

    /** The dashboard page of the given day. */
    public static View page(Screens screens, long day) {
        // page matches a FragmentSummary whose EXTRA_START_TIME equals the day exactly, so the day
        // must come from daysAgo; with no match it fails with the screen description.
        for (Fragment d : screens.current.getFragmentManager().getFragments()) {
            if (!(d instanceof FragmentDashboard)) {
                continue;
            }
            for (Fragment f : d.getChildFragmentManager().getFragments()) {
                if (f instanceof FragmentSummary && f.getArguments().getLong("EXTRA_START_TIME") == day) {
                    return f.getView();
                }
            }
        }
        throw new AssertionError("no dashboard page for " + day + ":\n" + screens.describe());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        signIn(app);
    }

    private void drawer(int item) {
        ((DrawerLayout) screens.current.findViewById(R.id.DrawerLayout)).openDrawer(Gravity.LEFT, false);
        screens.settle().tap(app.getString(item));
    }

    private Object section() {
        return screens.current.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the screen the main screen started and returns its class name; main stays the current screen. */
    private String started() {
        // After the launched screen is opened and its class read, current is set back to main for
        // the next drawer tap.
        Intent next = screens.nextStarted();
        android.app.Activity main = screens.current;
        screens.open(next);
        String name = screens.current.getClass().getName();
        screens.current = main;
        return name;
    }

    @Test
    public void drawerOpensEachSectionAndScreenAndSignsOut() {
        screens = startMain();
        assertTrue(section() instanceof FragmentDashboard);
        drawer(R.string.goals);
        assertTrue(section() instanceof FragmentGoals);
        drawer(R.string.devices);
        assertTrue(section() instanceof FragmentDevice);
        drawer(R.string.badges);
        assertTrue(section() instanceof FragmentBadges);
        drawer(R.string.dashboard);
        assertTrue(section() instanceof FragmentDashboard);

        drawer(R.string.marketplace);
        assertEquals(ActivityMarketPlace.class.getName(), started());
        drawer(R.string.help);
        assertEquals(ActivityWebView.class.getName(), started());
        drawer(R.string.about);
        assertEquals(ActivityAbout.class.getName(), started());
        screens.current.findViewById(R.id.rlProflie).performClick();
        screens.settle();
        assertEquals(ActivityProfile.class.getName(), started());

        drawer(R.string.sign_out);
        // OK in the sign-out dialog must end with the main screen finishing and the welcome screen
        // started next.
        screens.tap(app.getString(R.string.ok)).await(() -> screens.current.isFinishing());
        assertEquals(ActivityWelcome.class.getName(), screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void dashboardShowsTodaysTotalsAndSleepFromTheStore() {
        long today = daysAgo(app, 0);
        putDay(app, today, 5234, 4200, 321, 75);
        // Sleep from 60 to 440 minutes after midnight is 380 minutes, shown as 6h 20m.
        logSleep(app, today + 60 * 60000L, today + 440 * 60000L);
        screens = startMain();
        View page = page(screens, today);
        // The test waits until steps reads 5,234 before reading the other fields once.
        screens.await(() -> "5,234".contentEquals(((TextView) page.findViewById(R.id.tvSteps)).getText()));
        // 4,200 meters shows as 4.20, and 75 active minutes as 1h 15m.
        assertEquals("4.20", ((TextView) page.findViewById(R.id.tvDistance)).getText().toString());
        assertEquals("321", ((TextView) page.findViewById(R.id.tvCalories)).getText().toString());
        assertEquals("1h 15m", ((TextView) page.findViewById(R.id.tvActive)).getText().toString());
        assertEquals("6h 20m", ((TextView) page.findViewById(R.id.tvSleep)).getText().toString());
    }
}
