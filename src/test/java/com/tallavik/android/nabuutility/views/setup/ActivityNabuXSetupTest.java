package com.tallavik.android.nabuutility.views.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityNabuXSetupTest {

    /**
     * E2: set up an X band ("02"): the search keeps only the X band among the adverts (a "03"
     * band beside it is left out), connects to it and asks for its PIN with requestPin, whose
     * first write (sendReset) is an empty byte literal: BLETaskService.writeTimeZone fails on it,
     * so the band's PIN (0xC1 after a tap) is never asked for and pairing stops there.
     */
    @Test
    public void findsTheXBandAndStopsAtThePinRequest() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StandInBand other = new StandInBand("C0:FF:EE:00:00:13", "03", "1111").switchOn();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:12", "02", "1357").switchOn();

        Screens screens = new Screens().open(new Intent(app, ActivityNabuXSetup.class));
        ((ActivityNabuXSetup) screens.current).onSetup(); // what F_NabuX_Charge_1's button calls
        RuntimeException stop = null;
        try {
            BandPhone.runUntil(20000, () -> false);
        } catch (ArrayIndexOutOfBoundsException e) {
            stop = e;
        }
        assertTrue(band.isConnected());
        assertTrue(!other.isConnected());
        assertTrue(band.writes().isEmpty());
        assertEquals("writeTimeZone", stop.getStackTrace()[0].getMethodName());
    }
}
