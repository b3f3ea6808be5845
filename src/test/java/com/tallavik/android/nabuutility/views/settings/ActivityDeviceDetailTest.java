package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityDeviceDetailTest {

    /**
     * The band's detail screen, with the band connected: it reads the battery level from the
     * band (0x2A19) and shows it; the background-sync switch is stored.
     */
    @Test
    public void connectedBandShowsItsBatteryAndBackgroundSyncIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:45";
        paired.model = "03";
        paired.deviceId = "BAND0045";
        PairingManager.getInstance().selectDevice(app, paired);
        StandInBand band = new StandInBand(paired.address, "03", "1234").switchOn();
        band.battery = 64;
        BleCommandSender.getInstance().sendConnect(app, paired.address, paired.getUuid());
        assertTrue(BandPhone.runUntil(10000, band::isConnected));
        PairingManager.getInstance().getConnectedAddresses().add(paired.address);

        Screens s = new Screens().open(new Intent(app, ActivityDeviceDetail.class));
        TextView battery = s.current.findViewById(R.id.tvBattery);
        assertTrue(BandPhone.runUntil(10000, () -> "64%".contentEquals(battery.getText())));

        CompoundButton bgSync = s.current.findViewById(R.id.swBGSync);
        bgSync.setChecked(!bgSync.isChecked());
        assertEquals(bgSync.isChecked() ? 1 : 0,
                NabuSettingsManager.getInstance().loadSettings(app, "BAND0045").BackgroundSync);
    }
}
