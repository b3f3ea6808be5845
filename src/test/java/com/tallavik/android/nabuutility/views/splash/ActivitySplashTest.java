/*
 * Covers the launch path without the stub cloud: the first start shows the EULA, and disagreeing
 * finishes the splash without storing acceptance. Agreeing stores EULA_ACCEPT, starts
 * CountryFinderService and leads to the welcome screen, whose buttons start sign-in and sign-up. A
 * start with the EULA already accepted skips the dialog. A phone without BLE gets a message, and
 * its OK closes the app without starting any screen. setUp turns the BLE feature on for every
 * test, and the last test turns it back off.
 */
package com.tallavik.android.nabuutility.views.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.services.CountryFinderService;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.signin.ActivitySignIn;
import com.tallavik.android.nabuutility.views.signup.ActivitySignUp;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The start: CustomApplication, then the launcher with its EULA, the BLE check and the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {
    private Application app;
    private Screens screens;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // BLE is reported as present by default so that only the last test reaches the
        // unsupported-phone message.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        screens = new Screens();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * Drains the app's queue of started services and returns their class names in start order; a
     * second call returns only services started after the first.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void firstStartShowsTheEulaAndDisagreeClosesTheApp() {
        screens.start();
        assertTrue(screens.current instanceof ActivitySplash);
        assertTrue(screens.describe(), screens.shows(text(R.string.agree)));
        screens.tap(text(R.string.disagree));
        assertTrue(screens.current.isFinishing());
        // getBoolean2 reads false after disagreeing, so the next start shows the EULA again.
        assertFalse(NabuPrefs.getBoolean2(app, "EULA_ACCEPT"));
    }

    @Test
    public void agreeStartsTheCountryFinderAndOpensWelcomeWhoseButtonsOpenSignInAndSignUp() {
        screens.start().tap(text(R.string.agree));
        assertTrue(startedServices().contains(CountryFinderService.class.getName()));
        assertTrue(NabuPrefs.getBoolean2(app, "EULA_ACCEPT"));
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof ActivityWelcome);

        // Sign-in is checked through the queued intent only; the welcome screen stays current for
        // the second button.
        screens.current.findViewById(R.id.btnSignIn).performClick();
        assertEquals(ActivitySignIn.class.getName(), screens.nextStarted().getComponent().getClassName());
        screens.settle(); // ButterKnife takes one click a frame
        screens.current.findViewById(R.id.btnJoin).performClick();
        assertEquals(ActivitySignUp.class.getName(), screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aSecondStartWithTheEulaAcceptedGoesStraightOn() {
        NabuPrefs.setBoolean(app, "EULA_ACCEPT", true);
        screens.start();
        // The check goes by the absence of the agree button, with screens.describe() as the
        // failure message.
        assertFalse(screens.describe(), screens.shows(text(R.string.agree)));
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof ActivityWelcome);
    }

    @Test
    public void aPhoneWithoutBluetoothLeIsToldSoAndOkCloses() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        NabuPrefs.setBoolean(app, "EULA_ACCEPT", true);
        screens.start();
        assertTrue(screens.describe(), screens.shows(text(R.string.your_phone_do_not_support_ble_protocol_)));
        screens.tap(text(R.string.ok));
        assertTrue(screens.current.isFinishing());
        // OK only finishes the splash; no activity start is queued.
        assertTrue(screens.nextStarted() == null);
    }
}
