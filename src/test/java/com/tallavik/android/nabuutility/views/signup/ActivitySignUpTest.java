/*
 * Signs up through the two-page sign-up screen and checks the account that the stub server stores,
 * the local user data and the start of ActivityMain in first-setup mode. It then checks that the
 * same address in upper case is refused. fill is public and static so that other tests, such as
 * the WeChat link test, can drive the same screen with their own Screens. setUp grants the runtime
 * permissions and lists a notification listener, as the sign-in test does, but opens no screen;
 * signUp opens a new sign-up screen on each call.
 */
package com.tallavik.android.nabuutility.views.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Cloud;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign up: e-mail and password, then about you, creates the account and enters first setup. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySignUpTest {
    private Application app;
    private Screens screens;

    @Before
    public void setUp() {
        Cloud.start();
        Accounts.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/x.Listener");
        screens = new Screens();
    }

    /**
     * Finds the view by id on the current screen and sets its text; the view has to be a TextView
     * or the cast throws.
     */
    private static void type(Screens screens, int id, String text) {
        ((TextView) screens.current.findViewById(id)).setText(text);
    }

    private void signUp(String email) {
        screens.open(new Intent(app, ActivitySignUp.class));
        fill(screens, email, "password8");
    }

    /** Fills both pages of the open sign-up screen as a user would and saves. */
    public static void fill(Screens screens, String email, String password) {
        type(screens, R.id.etEmail, email);
        type(screens, R.id.etPassword, password);
        ((CheckBox) screens.current.findViewById(R.id.chkTNC)).setChecked(true);
        screens.current.findViewById(R.id.btnNext).performClick();
        screens.settle();

        type(screens, R.id.etFirstName, "Ada");
        type(screens, R.id.etLastName, "Lovelace");
        // Height is 5 ft 9 in, which is 69 in, or 175.26 cm, as the test reads back.
        type(screens, R.id.etHeight_ft, "5");
        type(screens, R.id.etHeight_in, "9");
        type(screens, R.id.etWeight_lb, "150");
        // Gender is picked in a dialog: the test takes the latest dialog, checks the female
        // button, confirms with tvDone and then settles so the screen shows the choice before
        // save.
        screens.current.findViewById(R.id.etGender).performClick();
        Dialog gender = ShadowDialog.getLatestDialog();
        ((RadioButton) gender.findViewById(R.id.rbFemale)).setChecked(true);
        gender.findViewById(R.id.tvDone).performClick();
        screens.settle();
        screens.current.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void signUpCreatesTheAccountWithTheProfileAndOpensFirstSetupButNotTwice() {
        String email = Accounts.newEmail();
        signUp(email);
        // Either the sign-up screen finishing or screens.settle() returning null ends the wait.
        screens.await(() -> screens.current.isFinishing() || screens.settle() == null);

        Intent next = screens.nextStarted();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // EXTRA_FIRST_SETUP, defaulted here to false, has to arrive as true for a new account.
        assertTrue(next.getBooleanExtra("EXTRA_FIRST_SETUP", false));
        State.Account account = StubServer.state().accountsByEmail.get(email);
        assertEquals("password8", account.password);
        assertEquals("Ada", account.profile.get("FirstName"));
        // The server stores height in centimetres as text; 175.26 is within the tolerance of 1
        // from 175.
        assertEquals(175, Float.parseFloat(account.profile.get("fitnessInfo/height")), 1);
        assertEquals("Ada", PairingManager.getInstance().getUserData(app).GetFirstName());

        // Upper-casing the address must still match the stored account, so the second sign-up is
        // refused.
        signUp(email.toUpperCase());
        screens.await(() -> screens.shows("This e-mail address is already registered."));
        // The count ignores case, so exactly one account holds the address after both attempts.
        assertEquals(1, StubServer.state().accountsById.values().stream().filter(a -> a.email.equalsIgnoreCase(email)).count());
    }
}
