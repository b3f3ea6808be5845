package com.tallavik.android.nabuutility.views.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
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
public class ActivitySetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();

    /** Signed in, Bluetooth and location on; the model's row picked, the search run until the band is found. */
    private State.Account findBand(int row, StandInBand band) {
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        String email = Accounts.signedIn(app);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        band.switchOn();
        screens.open(new Intent(app, ActivitySelectDeviceModel.class));
        screens.current.findViewById(row).performClick();
        screens.follow();
        screens.current.findViewById(R.id.btnNext).performClick(); // F_MeetYourDevice
        screens.settle();
        if (row == R.id.rlNabu) {
            screens.current.findViewById(R.id.btnNext).performClick(); // F_WearYourSmartBand
        }
        assertTrue(screens.describe(), BandPhone.runUntil(20000, () -> screens.shows(app.getString(R.string.next))));
        screens.current.findViewById(R.id.rlAction).performClick();
        screens.settle();
        return StubServer.state().accountsByEmail.get(email);
    }

    private void typePin(String pin) {
        int[] boxes = {R.id.p1, R.id.p2, R.id.p3, R.id.p4};
        for (int i = 0; i < 4; i++) {
            ((TextView) screens.current.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
    }

    /**
     * A band ("03"): the search finds and connects it; a wrong PIN is refused as the band
     * answers it (the PIN boxes ask again); the right PIN hands the band its owner key, the
     * band's serial, firmware and system info are read, the band is paired on the server and
     * stored as paired here, and the guide opens.
     */
    @Test
    public void pairsTheBandWithItsPinAfterAWrongOne() {
        StandInBand band = new StandInBand("C0:FF:EE:00:00:03", "03", "2468");
        State.Account account = findBand(R.id.rlNabu, band);
        typePin("1357");
        assertTrue(screens.describe(), BandPhone.runUntil(10000,
                () -> screens.shows(app.getString(R.string.pin_is_not_valid_try_again_))));

        typePin("2468");
        assertTrue(screens.describe(), BandPhone.runUntil(20000, () -> screens.current.isFinishing()));
        assertEquals(ActivityGuide.class.getName(), screens.nextStarted().getComponent().getClassName());
        WearableDevice paired = PairingManager.getInstance().getSelectedDevice(app);
        assertEquals(band.address, paired.address);
        assertEquals(band.serial, paired.deviceId);
        assertEquals("2468", paired.pinCode);
        assertTrue(account.bands.containsKey(band.serial));
        assertArrayEquals(UuidEncoder.getInstance().deriveKey(account.id), band.ownerKey());
    }

    /** A watch ("04") pairs with its PIN and is stored with the watch's three preset alarms. */
    @Test
    public void pairsTheWatchWithItsPin() {
        StandInBand watch = new StandInBand("C0:FF:EE:00:00:04", "04", "8642");
        State.Account account = findBand(R.id.rlNabuWatch, watch);
        typePin("8642");
        assertTrue(screens.describe(), BandPhone.runUntil(20000, () -> screens.current.isFinishing()));
        assertEquals(watch.address, PairingManager.getInstance().getSelectedDevice(app).address);
        assertEquals(3, NabuSettingsManager.getInstance().loadSettings(app, watch.serial).Alarms.List.size());
        assertTrue(account.bands.containsKey(watch.serial));
        assertArrayEquals(UuidEncoder.getInstance().deriveKey(account.id), watch.ownerKey());
    }
}
