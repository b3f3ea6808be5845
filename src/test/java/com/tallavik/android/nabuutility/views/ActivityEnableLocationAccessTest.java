/*
 * Drives ActivityEnableLocationAccess through Robolectric's ActivityController, starting with both
 * location providers off. Next must launch the system location settings. When the activity comes
 * back to the front, it finishes with RESULT_OK if a provider was turned on in the meantime, and
 * RESULT_CANCELED otherwise. The answer helper runs this whole path once for each outcome.
 */
package com.tallavik.android.nabuutility.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.tallavik.android.nabuutility.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The location prompt, as band setup opens it (request 152): Next opens the location settings; back here, the answer. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEnableLocationAccessTest {

    private int answer(boolean locationOn) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS and network are both switched off, so the prompt starts with location off; what is
        // set on the shadow is what LocationManager then reports.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<ActivityEnableLocationAccess> prompt = Robolectric.buildActivity(ActivityEnableLocationAccess.class,
                new Intent(app, ActivityEnableLocationAccess.class).putExtra("EXTRA_TITLE", "Setup")).setup();
        assertEquals(app.getString(R.string.title_activity_activity_setup), prompt.get().getTitle().toString());
        prompt.get().findViewById(R.id.btnNext).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Only the network provider changes: one enabled provider is enough for the OK answer.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
        // Pause, stop, restart, start and resume replay the return from the settings screen, and
        // the prompt gives its answer on that return.
        prompt.pause().stop().restart().start().resume();
        assertTrue(prompt.get().isFinishing());
        // The shadow records the result code the activity set before finishing.
        return shadowOf(prompt.get()).getResultCode();
    }

    @Test
    public void nextOpensTheLocationSettingsAndReturnsWhetherLocationWasTurnedOn() {
        // Both calls share one application, and each builds its own activity; the providers are
        // reset at the start of every call, so the order does not matter.
        assertEquals(Activity.RESULT_OK, answer(true));
        assertEquals(Activity.RESULT_CANCELED, answer(false));
    }
}
