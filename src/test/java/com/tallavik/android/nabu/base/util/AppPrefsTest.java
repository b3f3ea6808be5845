/*
 * Checks that storing the user agent builds a string that begins with the app's name and a fixed
 * version and platform prefix.
 */
package com.tallavik.android.nabu.base.util;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPrefsTest {

    /** The user agent starts with app_name, read through its fixed id in the built resource table. */
    @Test
    public void storesUserAgentFromTheAppName() {
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.storeUserAgent(context);
        String agent = AppPrefs.getUserAgent(context);
        // The agent string is the assertion message, so a failing run shows what was actually
        // stored.
        assertTrue(agent, agent.startsWith(context.getString(com.tallavik.android.nabuutility.R.string.app_name) + "/1.0 (Linux; Android "));
    }
}
