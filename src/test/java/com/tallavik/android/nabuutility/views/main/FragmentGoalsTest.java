package com.tallavik.android.nabuutility.views.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The Goals screen saves the daily goals on the phone, on the paired band and on the fitness server. */
@RunWith(RobolectricTestRunner.class)
public class FragmentGoalsTest {

    @Test
    public void saveStoresTheGoalsLocallyOnTheBandAndOnTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        CloudRun.newProcess();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        // The band's address and serial become the paired device's address and deviceId, so the
        // app's commands reach this band.
        StandInBand band = new StandInBand("C0:FF:EE:00:00:D1", "03", "1234").switchOn();
        WearableDevice paired = new WearableDevice();
        paired.address = band.address;
        paired.deviceId = band.serial;
        paired.model = "03";
        PairingManager.getInstance().selectDevice(app, paired);
        BleCommandSender.getInstance().sendConnect(app, paired.address, paired.getUuid());
        // Fails the test if the band has not connected within the runUntil limit.
        assertTrue(BandPhone.runUntil(10000, band::isConnected));
        Screens screens = new Screens().open(new Intent(app, ActivityMain.class));
        screens.current.findViewById(R.id.tvGoals).performClick();
        // Lets the goals tab finish opening before its fields are filled.
        screens.settle();

        ((TextView) screens.current.findViewById(R.id.etSteps)).setText("12345");
        ((TextView) screens.current.findViewById(R.id.etCalories)).setText("2222");
        ((TextView) screens.current.findViewById(R.id.etActiveMinutes)).setText("50");
        screens.current.findViewById(R.id.btnSave).performClick();

        // Waits until the band holds something under 0x51 before 0x63 is read, so both are read
        // after the save has reached the band.
        assertTrue(BandPhone.runUntil(10000, () -> band.kept(0x51) != null));
        byte[] onBand = band.kept(0x63);
        // Bytes 0 to 2 carry the step goal, high byte first: 0x30 * 256 + 0x39 = 48 * 256 + 57 =
        // 12345.
        assertArrayEquals(new byte[]{0, 0x30, 0x39}, Arrays.copyOfRange(onBand, 0, 3)); // 12345 steps
        // Bytes 6 and 7 are 0x08AE = 8 * 256 + 174 = 2222, and byte 11 is 50; bytes 3 to 5 are not
        // checked.
        assertArrayEquals(new byte[]{0, 0x08, (byte) 0xAE, 0, 0, 50}, Arrays.copyOfRange(onBand, 6, 12)); // 2222 kcal, 50 min
        // The first byte the band holds under 0x51 must equal the mainGoal in the goals stored on
        // the phone.
        assertEquals(PairingManager.getInstance().getGoals(app).mainGoal, band.kept(0x51)[0]);
        // The server upload finishes separately from the band write, so the test waits until the
        // account has goals JSON.
        CloudRun.await("goals on the server", () -> account.goalsJson != null);
        assertTrue(account.goalsJson, account.goalsJson.contains("\"step\":12345"));
        assertTrue(account.goalsJson, account.goalsJson.contains("\"calorie\":2222"));
        // Active minutes are checked only in the phone's goals, not in the server JSON.
        assertEquals(50, PairingManager.getInstance().getGoals(app).activeMinutes);
        // Once the save has completed, the USER_GOALS_CHANGED preference must read false.
        assertFalse(NabuPrefs.getBoolean2(app, "USER_GOALS_CHANGED"));
    }
}
