package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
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
public class ActivityDeviceDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private State.Account account;
    private StandInBand band;

    /** Signed in, with a band paired here and on the servers' replacement, owned by the user and connected. */
    @Before
    public void pairedBandConnected() {
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        String email = Accounts.signedIn(app);
        account = StubServer.state().accountsByEmail.get(email);
        band = new StandInBand("C0:FF:EE:00:00:45", "03", "1234")
                .ownedBy(UuidEncoder.getInstance().deriveKey(account.id)).switchOn();
        // The level the screen must show as "64%".
        band.battery = 64;
        State.Band server = new State.Band();
        server.bandId = "BAND0045";
        server.model = "03";
        // The server's record of the band; the unpair test waits for this map to empty.
        account.bands.put(server.bandId, server);
        WearableDevice paired = new WearableDevice();
        paired.address = band.address;
        paired.model = "03";
        // The deviceId is the server's bandId, so settings and server calls use "BAND0045".
        paired.deviceId = server.bandId;
        PairingManager.getInstance().selectDevice(app, paired);
        BleCommandSender.getInstance().sendConnect(app, paired.address, paired.getUuid());
        assertTrue(BandPhone.runUntil(10000, band::isConnected));
        // Adds the address to the manager's connected set once the link is up.
        PairingManager.getInstance().getConnectedAddresses().add(paired.address);
    }

    /**
     * The band's detail screen, with the band connected: it reads the battery level from the
     * band (0x2A19) and shows it; the background-sync switch is stored.
     */
    @Test
    public void connectedBandShowsItsBatteryAndBackgroundSyncIsStored() {
        Screens s = new Screens().open(new Intent(app, ActivityDeviceDetail.class));
        TextView battery = s.current.findViewById(R.id.tvBattery);
        // Waits for the screen to read the level from the band and show "64%".
        assertTrue(BandPhone.runUntil(10000, () -> "64%".contentEquals(battery.getText())));

        CompoundButton bgSync = s.current.findViewById(R.id.swBGSync);
        // Flips the switch from whatever state it starts in; the stored BackgroundSync must then
        // be 1 if the switch is on and 0 if it is off.
        bgSync.setChecked(!bgSync.isChecked());
        assertEquals(bgSync.isChecked() ? 1 : 0,
                NabuSettingsManager.getInstance().loadSettings(app, "BAND0045").BackgroundSync);
    }

    /**
     * Unpair and OK tell the band (its reset makes it forget its owner), delete the band on
     * the server and forget it here.
     */
    @Test
    public void unpairTellsTheBandAndRemovesTheDevice() {
        assertNotNull(band.ownerKey());
        Screens s = new Screens().open(new Intent(app, ActivityDeviceDetail.class));
        s.current.findViewById(R.id.rlUnpair).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until the band has received something under 0x40.
        assertTrue(BandPhone.runUntil(10000, () -> band.kept(0x40) != null));
        assertNull(band.ownerKey());
        // The server deletion completes separately from the band's command, so it has its own
        // wait.
        s.await(() -> account.bands.isEmpty());
        assertTrue(PairingManager.getInstance().getPairedDevices(app).isEmpty());
        assertTrue(s.current.isFinishing());
    }
}
