package com.tallavik.android.nabu.controller.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Cloud;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** B7: "Sign out" in the main screen's drawer ends the session on the server and locally, then shows welcome. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTaskTest {
    @Test
    public void signOutEndsTheSessionAndClearsTheUser() {
        Cloud.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        String email = Accounts.signedIn(app);
        String id = StubServer.state().accountsByEmail.get(email).id;
        assertTrue(StubServer.state().copSessions.containsValue(id));

        Screens screens = new Screens().open(new Intent(app, ActivityMain.class));
        ((DrawerLayout) screens.current.findViewById(R.id.DrawerLayout)).openDrawer(Gravity.LEFT, false);
        screens.settle().tap(app.getString(R.string.sign_out));
        screens.tap(app.getString(R.string.ok)).await(() -> screens.current.isFinishing() || screens.settle() == null);

        assertEquals(ActivityWelcome.class.getName(), screens.nextStarted().getComponent().getClassName());
        assertFalse(StubServer.state().copSessions.containsValue(id));
        assertFalse(ServiceLocator.getInstance().getAccountApi().isLoggedIn(app));
        assertNull(ServiceLocator.getInstance().getAccountApi().getCurrentUser(app));
        assertNull(PairingManager.getInstance().getUserData(app));
    }
}
