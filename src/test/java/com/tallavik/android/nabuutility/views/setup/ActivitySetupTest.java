package com.tallavik.android.nabuutility.views.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySetupTest {

    /**
     * E1: set up a band ("03"): the search finds the stand-in band among the adverts, connects and
     * discovers its services, and the screen turns to "found" (Next). On that connection the
     * activity writes sendReset, an empty byte literal, on which BLETaskService.writeTimeZone
     * fails: the PIN entry, authentication and association are never reached.
     */
    @Test
    public void findsAndConnectsTheBandThenStopsAtTheEmptyReset() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StandInBand band = new StandInBand("C0:FF:EE:00:00:03", "03", "2468").switchOn();

        Screens screens = new Screens().open(new Intent(app, ActivitySetup.class).putExtra(PrefKeys.extraModel, "03"));
        ((ActivitySetup) screens.current).onSetup(); // what the "Next" row of F_MeetYourDevice calls
        RuntimeException stop = null;
        try {
            BandPhone.runUntil(20000, () -> false);
        } catch (ArrayIndexOutOfBoundsException e) {
            stop = e;
        }
        assertTrue(band.isConnected());
        assertTrue(screens.shows("Next"));
        assertTrue(band.writes().isEmpty());
        assertEquals("writeTimeZone", stop.getStackTrace()[0].getMethodName());
    }
}
