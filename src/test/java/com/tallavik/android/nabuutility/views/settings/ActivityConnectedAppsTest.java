/*
 * Puts one authorized app on the stub server for the signed-in user and opens the connected apps
 * screen. It then removes that app through its row and the remove button, and checks both the
 * server's map and the text for an empty list.
 */
package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/** The apps the user authorized are listed, and one can be removed. */
@RunWith(RobolectricTestRunner.class)
public class ActivityConnectedAppsTest {

    @Test
    public void listsTheAuthorizedAppsAndRemovesOneOnConfirm() {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.signedIn(app);
        // The stub server keys authorized apps by this id, taken from the local user data.
        String uid = PairingManager.getInstance().getUserData(app).GetRazerId();
        Map<String, String[]> apps = new LinkedHashMap<>();
        // Each value is an array of three strings; the key and the first element are the name the
        // list shows.
        apps.put("step-app", new String[]{"step-app", "fitness", "1700000000"});
        StubServer.state().authorizedApps.put(uid, apps);

        Screens screens = new Screens().open(new Intent(app, ActivityConnectedApps.class));
        screens.await(() -> screens.shows("step-app"));
        ListView list = screens.current.findViewById(R.id.lvConnectedApps);
        // Clicks row 0, the only app in the list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        screens.tap(app.getString(R.string.remove));
        // The list changes only after the server call, so the test waits for the name to
        // disappear.
        screens.await(() -> !screens.shows("step-app"));

        // This is the same map the stub server holds, so a removal on the server shows up here.
        assertFalse(apps.containsKey("step-app"));
        assertTrue(screens.shows(app.getString(R.string.no_connected_apps)));
    }
}
