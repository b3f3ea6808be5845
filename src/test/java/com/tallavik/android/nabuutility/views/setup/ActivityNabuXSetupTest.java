package com.tallavik.android.nabuutility.views.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.guide.ActivityGuide;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityNabuXSetupTest {

    /**
     * An X band ("02"), chosen on the model screen: the search keeps it (a "03" band beside
     * it is left out) and connects; the screen asks the wearer to tap it, the band shows its PIN,
     * the app authenticates with that PIN and hands over its owner key, reads the band, pairs it
     * on the server and stores it as the selected device, then opens the guide.
     */
    @Test
    public void pairsTheXBandWithThePinItShows() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StandInBand other = new StandInBand("C0:FF:EE:00:00:13", "03", "1111").switchOn();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:12", "02", "1357");
        band.switchOn();

        Screens screens = new Screens().open(new Intent(app, ActivitySelectDeviceModel.class));
        screens.current.findViewById(R.id.rlNabuX).performClick();
        screens.follow();
        screens.current.findViewById(R.id.btnNext).performClick(); // F_MeetYourDevice
        screens.settle();
        screens.current.findViewById(R.id.btnNext).performClick(); // F_NabuX_Charge_1
        assertTrue(screens.describe(), BandPhone.runUntil(20000,
                () -> screens.shows(app.getString(R.string.continuously_tap_the_smartband))));
        band.tap();

        assertTrue(screens.describe(), BandPhone.runUntil(20000, () -> screens.current.isFinishing()));
        assertEquals(ActivityGuide.class.getName(), screens.nextStarted().getComponent().getClassName());
        WearableDevice paired = PairingManager.getInstance().getSelectedDevice(app);
        assertEquals(band.address, paired.address);
        assertEquals("1357", paired.pinCode);
        assertTrue(account.bands.containsKey(band.serial));
        assertArrayEquals(UuidEncoder.getInstance().deriveKey(account.id), band.ownerKey());
        assertFalse(other.isConnected());
    }
}
