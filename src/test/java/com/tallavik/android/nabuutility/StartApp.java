package com.tallavik.android.nabuutility;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app from its launcher under Robolectric and prints each
 * screen, on a phone with Bluetooth LE whose user grants the permissions the app asks for, with the account and cloud servers' local replacement
 * (stubs/com/tallavik/stubserver) started and the app pointed at it.
 * -Dsteps="Agree;Sign in;etEmail=me@example.com" runs the steps in order: a step "id=text" types
 * the text into the view with that id, any other step taps the shown text; the screen that a step
 * opens is followed and printed, and a screen that a step closes goes back to the one below it.
 * Not a test: surefire runs it only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        System.out.println("account and cloud servers' replacement: " + Cloud.start());
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        try {
            // the user has granted what the app asks for
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screens screens = new Screens().start();
        System.out.println(screens.describe());
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            int eq = step.indexOf('=');
            if (eq > 0) {
                String id = step.substring(0, eq);
                int res = screens.current.getResources().getIdentifier(id, "id", screens.current.getPackageName());
                ((TextView) screens.root().findViewById(res)).setText(step.substring(eq + 1));
                System.out.println("> typed into " + id);
                continue;
            }
            System.out.println("> tap \"" + step + "\"");
            if (!screens.tap(step).waitForScreen(5000).follow() && screens.current.isFinishing()) {
                screens.back();
            }
            System.out.println(screens.describe());
        }
    }
}
