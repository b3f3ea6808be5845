package com.tallavik.android.nabuutility;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.tallavik.standin.band.BandPhone;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app from its launcher under Robolectric and prints each
 * screen, on a phone with Bluetooth LE whose user grants the permissions the app asks for, with the account and cloud servers' local replacement
 * (stubs/com/tallavik/stubserver) started and the app pointed at it.
 * -Dsteps="Agree;Sign in;etEmail=me@example.com" runs the steps in order: a step "id=text" types
 * the text into the view with that id, a step "@id" taps the view with that id, any other step taps
 * the shown text or content description; the screen that a step opens is followed and printed, a
 * screen of another app (system settings, a share) is left at once for the app's screen, and a
 * screen that a step closes goes back to the one below it. After a step the services that the app
 * started run and the screen is drawn, as on a phone.
 * -Ddays=14 begins with the verified account walker@example.com (password secret-pass1) on the
 * replacement, with 14 days of fitness up to today (10,000 steps and 8 km a day).
 * Not a test: surefire runs it only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String WALKER = "walker@example.com";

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
        int days = Integer.getInteger("days", 0);
        if (days > 0) {
            State.Account account = Accounts.register(true);
            synchronized (StubServer.state()) {
                // the registered account under a known e-mail, with a record a day as a band's upload stores them
                StubServer.state().accountsByEmail.put(WALKER, StubServer.state().accountsByEmail.remove(account.email));
                account.email = WALKER;
                for (int day = 0; day < days; day++) {
                    long t = (System.currentTimeMillis() / 1000L - day * 86400L) / 900L * 900L;
                    account.fitness.put("B1\n" + t, new long[]{t, 10000, 60, 400, 8000});
                }
                account.fitnessModel.put("B1", "03");
            }
            System.out.println("account " + WALKER + " / " + Accounts.PASSWORD + " with " + days + " days of fitness");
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
            screens.tap(step).waitForScreen(5000);
            BandPhone.runUntil(3000, () -> false); // the services that the app started run, as on a phone
            if (!screens.follow(true) && screens.current.isFinishing()) {
                screens.back();
            }
            // the screen is drawn, as on a phone, so that an animation (the drawer's slide) ends
            View root = screens.root();
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
            screens.settle();
            System.out.println(screens.describe());
        }
    }
}
