package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.tallavik.android.nabu.base.db.models.DynamicIcon;
import com.tallavik.android.nabu.base.db.nabudata.DynamicIconDao;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DynamicIconProcessServiceTest {

    /**
     * F14: the first pending notification icon goes to the connected band in four 20-byte parts (0x25,
     * part 0x80, 0x81, 0x82, 0x03; icon index, app id, then the 32 icon bytes). The end marker
     * after them is an empty byte literal, on which BLETaskService.writeTimeZone fails, so the
     * band's acknowledgement is never read and the icon stays pending.
     */
    @Test
    public void sendsThePendingIconToTheBand() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:15";
        paired.deviceId = "BAND0015";
        paired.model = "03";
        PairingManager.getInstance().selectDevice(app, paired);
        DynamicIcon icon = DynamicIconDao.getInstance(app).getPendingNotificationIcon(); // the app's own icons
        byte[] art = Base64.decode(icon.data, Base64.DEFAULT);
        StandInBand band = new StandInBand(paired.address, "03", "1234").switchOn();
        BleCommandSender.getInstance().sendConnect(app, band.address, paired.getUuid());
        assertTrue(BandPhone.runUntil(5000, band::isConnected));
        BandPhone.runUntil(2000, () -> false);

        app.startService(new Intent(app, DynamicIconProcessService.class));
        RuntimeException stop = null;
        try {
            BandPhone.runUntil(10000, () -> false);
        } catch (ArrayIndexOutOfBoundsException e) {
            stop = e;
        }
        List<byte[]> parts = band.writes();
        assertEquals(4, parts.size());
        byte[] app4 = icon.appId.getBytes();
        byte[] index = ByteUtils.toBytes16((int) icon.iconIndex);
        assertArrayEquals(new byte[]{0x25, 20, (byte) 0x80, 1, index[0], index[1], app4[0], app4[1], app4[2], app4[3]},
                Arrays.copyOf(parts.get(0), 10));
        assertArrayEquals(Arrays.copyOfRange(art, 0, 16), Arrays.copyOfRange(parts.get(2), 4, 20));
        assertArrayEquals(Arrays.copyOfRange(art, 16, 32), Arrays.copyOfRange(parts.get(3), 4, 20));
        assertEquals("writeTimeZone", stop.getStackTrace()[0].getMethodName());
    }
}
