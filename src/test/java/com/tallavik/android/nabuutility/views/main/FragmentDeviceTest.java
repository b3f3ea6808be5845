package com.tallavik.android.nabuutility.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FragmentDeviceTest {
    private Application app;
    private State.Account account;
    private WearableDevice paired;
    private Screens screens;

    /** Signed in, with a band paired here and on the servers' replacement; the Devices page open. */
    @Before
    public void devicesPage() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
        NabuPrefs.setBoolean(app, "EULA_ACCEPT", true);
        CommonUtils.isFirstRun(app);
        String email = Accounts.signedIn(app);
        for (State.Account a : StubServer.state().accountsById.values()) {
            if (a.email.equals(email)) {
                account = a;
            }
        }
        State.Band server = new State.Band();
        server.bandId = "BAND000C";
        server.model = "03";
        account.bands.put(server.bandId, server);
        paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:0C";
        paired.deviceId = "BAND000C";
        paired.model = "03";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        screens = new Screens().open(new Intent(app, ActivityMain.class));
        ((ActivityMain) screens.current).onNavigationDrawerItemSelected(2);
        screens.settle();
    }

    private View row() {
        return ((ListView) screens.current.findViewById(R.id.lvList)).getChildAt(0);
    }

    /**
     * The sync the main screen starts gives up while the band is out of reach; with the
     * band back, the row's sync icon starts a sync with it, and once that is done the row shows the
     * battery level the band reported in place of the sync icon.
     */
    @Test
    public void syncNowShowsTheBandsBattery() {
        assertTrue(BandPhone.runUntil(180000, () -> row().findViewById(R.id.imgSync).getVisibility() == View.VISIBLE));
        String user = ServiceLocator.getInstance().getAccountApi().getSessionToken(app);
        StandInBand band = new StandInBand(paired.address, "03", "1234").ownedBy(UuidEncoder.getInstance().deriveKey(user));
        band.battery = 40;
        // the minute nearest now, which ends the sync's wait for data
        band.addMinute((System.currentTimeMillis() + 30000L) / 60000L * 60000L, 40, 25, 2, 1).switchOn();

        row().findViewById(R.id.imgSync).performClick();

        assertTrue(BandPhone.runUntil(180000, () -> row().findViewById(R.id.imgBatteryStatus).getVisibility() == View.VISIBLE));
        assertTrue(screens.describe(), screens.shows(app.getString(R.string.nabu)));
        ImageView battery = row().findViewById(R.id.imgBatteryStatus);
        assertEquals(R.drawable.battery_4onethird, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row().findViewById(R.id.imgSync).getVisibility());
    }

    /** A long press and OK unpair the band on the server and here, and close the link to it. */
    @Test
    public void longPressUnpairsTheBand() {
        ListView list = screens.current.findViewById(R.id.lvList);
        list.getOnItemLongClickListener().onItemLongClick(list, row(), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        screens.await(() -> account.bands.isEmpty());
        assertTrue(PairingManager.getInstance().getPairedDevices(app).isEmpty());
        assertTrue(BandPhone.runUntil(2000, () -> BandPhone.started().contains("NewGattService")));
    }
}
