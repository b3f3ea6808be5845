/*
 * Walks from the signed-in main screen through the navigation drawer to ActivityAbout and then to
 * the privacy policy, using Screens to follow each activity that a tap starts. At the end it
 * checks the web view's title, the URL it loaded and that JavaScript is enabled.
 */
package com.tallavik.android.nabuutility.views.about_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.ActivityWebView;
import com.tallavik.android.nabuutility.views.main.ActivityMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About and the legal pages: drawer About, then the privacy policy in the web view. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

    @Test
    public void aboutOpensThePrivacyPolicyPage() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMainTest.signIn(app);
        Screens screens = ActivityMainTest.startMain();
        ((DrawerLayout) screens.current.findViewById(R.id.DrawerLayout)).openDrawer(Gravity.LEFT, false);
        // settle lets the drawer finish opening before the About entry is tapped by its text;
        // follow then moves current to the activity that tap started.
        screens.settle().tap(app.getString(R.string.about)).follow();
        assertTrue(screens.current instanceof ActivityAbout);

        screens.tap(app.getString(R.string.privacy_policy_)).follow();
        assertTrue(screens.current instanceof ActivityWebView);
        assertEquals(app.getString(R.string.privacy_policy_), screens.current.getTitle().toString());
        WebView page = screens.current.findViewById(R.id.webView);
        // getLastLoadedUrl is the shadow's record of the last loadUrl call, and no page is
        // fetched.
        assertEquals("http://www.vendor.example/data-collection-policy-nabu", shadowOf(page).getLastLoadedUrl());
        // Read from the real WebView settings, so this checks what ActivityWebView configured.
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }
}
