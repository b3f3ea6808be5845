/*
 * Tests the profile screen against the stub cloud. setUp registers an account whose profile starts
 * in imperial units and signs in; open builds ActivityProfile through Robolectric and keeps its
 * controller so a test can pause it. The first test saves the name and avatar to the server, then
 * clears the local user data and reopens to see both loaded back. The second picks a length unit
 * and runs the profile sync service the screen starts on pause, to see the unit reach the server.
 * Each save is detected by the toast the screen shows.
 */
package com.tallavik.android.nabuutility.views.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.UserProfileService;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Cloud;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The profile screen loads the account's profile, saves info and avatar, and units through the background sync. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProfileTest {
    private Application app;
    /**
     * The stub server's record of the registered account; the tests read its profile map and
     * avatar to see what was uploaded.
     */
    private State.Account account;
    private Screens screens;
    /**
     * Kept from open so a test can drive the activity's lifecycle, as the unit test does when it
     * pauses the screen.
     */
    private ActivityController<ActivityProfile> controller;

    @Before
    public void setUp() {
        Cloud.start();
        app = RuntimeEnvironment.getApplication();
        Accounts.newProcess();
        account = Accounts.register(true);
        // Profile keys and values as the server holds them; both units start as imperial, so
        // choosing metric is a visible change.
        String[][] profile = {{"FirstName", "Ada"}, {"LastName", "King"}, {"Gender", "female"}, {"BirthYear", "1985"},
                {"BirthMonth", "12"}, {"BirthDay", "10"}, {"fitnessInfo/unit-height", "imperial"},
                {"fitnessInfo/unit-weight", "imperial"}, {"fitnessInfo/height", "170.0"}, {"fitnessInfo/weight", "60.0"}};
        for (String[] p : profile) {
            account.profile.put(p[0], p[1]);
        }
        Accounts.signIn(app, account);
        screens = new Screens();
    }

    private void open() {
        // setup runs create, start and resume before any view is touched.
        controller = Robolectric.buildActivity(ActivityProfile.class).setup();
        screens.current = controller.get();
        screens.settle();
    }

    /**
     * Waits for the profile_saved toast, then clears the toast record so the next wait cannot
     * match this same toast.
     */
    private void awaitSaved() {
        screens.await(() -> app.getString(R.string.profile_saved).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private void type(int id, String text) {
        ((TextView) screens.current.findViewById(id)).setText(text);
    }

    @Test
    public void infoAndAvatarAreSavedToTheServerAndLoadedBack() {
        open();
        type(R.id.etFirstName, "Grace");
        type(R.id.etLastName, "Hopper");
        screens.current.findViewById(R.id.btnSave).performClick();
        awaitSaved();
        assertEquals("Grace", account.profile.get("FirstName"));
        assertEquals("Hopper", account.profile.get("LastName"));

        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 32 by 32 bitmap compressed to PNG serves as the picked image's content.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver will return these PNG bytes when the picture URI is opened.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        Intent pick = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        // Registers an activity for the gallery pick intent so that the package manager resolves
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        screens.settle();
        screens.current.findViewById(R.id.imgProfile).performClick();
        // Delivers RESULT_OK with the picture URI as the result of the activity the screen started
        // on the click.
        shadowOf(screens.current).receiveResult(shadowOf(screens.current).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picture));
        awaitSaved();
        assertTrue(account.avatar != null);

        // a later visit with nothing stored locally loads the profile from the server
        PairingManager.getInstance().setUserData(app, null);
        // The reopened screen has no user data stored locally, so the name can only come from the
        // server.
        open();
        screens.await(() -> ((TextView) screens.current.findViewById(R.id.tvName)).getText().toString().equals("Grace Hopper"));
        assertTrue(PairingManager.getInstance().getUserData(app).GetAvatar() != null);
    }

    @Test
    public void aUnitChosenInSettingsIsUploadedWhenTheScreenIsLeft() {
        open();
        ((ViewPager) screens.current.findViewById(R.id.viewpager)).setCurrentItem(1);
        screens.settle();
        screens.current.findViewById(R.id.rlLengthUnits).performClick();
        // Item 1 of the length units dialog is the choice that the final check expects to reach
        // the server as "metric".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        screens.settle();
        // Pausing the screen is what makes it start the sync service checked below.
        controller.pause();

        // Other services may have been started as well; started services are taken in order until
        // the UserProfileService intent is reached.
        Intent sync = shadowOf(app).getNextStartedService();
        while (!sync.getComponent().getClassName().equals(UserProfileService.class.getName())) {
            sync = shadowOf(app).getNextStartedService();
        }
        assertEquals(UserProfileService.class.getName(), sync.getComponent().getClassName());
        // The service is created and given a start command by hand, because Robolectric does not
        // run started services on its own.
        Robolectric.buildService(UserProfileService.class, sync).create().startCommand(0, 1);
        screens.await(() -> "metric".equals(account.profile.get("fitnessInfo/unit-height")));
    }
}
