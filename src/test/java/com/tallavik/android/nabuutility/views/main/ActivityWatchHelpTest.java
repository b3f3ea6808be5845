/*
 * Signs in, starts the main screen, then selects a model 04 device and checks that the drawer's
 * Help entry opens ActivityWatchHelp, whose FAQ row opens the web view on the watch FAQ page.
 */
package com.tallavik.android.nabuutility.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.ActivityWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help for a watch (model 04): drawer Help opens the watch help, whose FAQ opens in the web view. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWatchHelpTest {

    @Test
    public void watchHelpOpensTheFaqPage() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMainTest.signIn(app);
        WearableDevice watch = new WearableDevice();
        watch.address = "C0:FF:EE:00:00:04";
        watch.deviceId = "BAND0004";
        watch.model = "04";
        Screens screens = ActivityMainTest.startMain();
        // The watch is selected only once the main screen is up, yet Help must still lead to the
        // watch help.
        PairingManager.getInstance().selectDevice(app, watch); // a watch paired here
        ((DrawerLayout) screens.current.findViewById(R.id.DrawerLayout)).openDrawer(Gravity.LEFT, false);
        // follow() makes the screen that Help started the current one.
        screens.settle().tap(app.getString(R.string.help)).follow();
        assertTrue(screens.describe(), screens.current instanceof ActivityWatchHelp);

        screens.current.findViewById(R.id.llFaq).performClick();
        screens.follow();
        assertTrue(screens.current instanceof ActivityWebView);
        WebView page = screens.current.findViewById(R.id.webView);
        // The URL comes from the Robolectric shadow of the web view, which records the last URL
        // loaded.
        assertEquals("http://www.support.example/wearable/watch-faq-en", shadowOf(page).getLastLoadedUrl());
    }
}
