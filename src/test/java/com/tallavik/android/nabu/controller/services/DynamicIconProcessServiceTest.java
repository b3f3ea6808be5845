package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.tallavik.android.nabu.base.db.models.DynamicIcon;
import com.tallavik.android.nabu.base.db.nabudata.DynamicIconDao;
import com.tallavik.android.nabu.base.db.sqlite.IconDbHelper;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicIconProcessServiceTest {

    /**
     * Each pending notification icon (the app's own, then one added here) goes to the band
     * in its parts and end marker; the band's acknowledgement of the icon's index moves the
     * service on to the next, until none is pending and the band holds both.
     */
    @Test
    public void pendingIconsReachTheBandOneAfterAnother() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:15";
        paired.deviceId = "BAND0015";
        paired.model = "03";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        DynamicIconDao icons = DynamicIconDao.getInstance(app);
        byte[] seeded = Base64.decode(icons.getPendingNotificationIcon().data, Base64.DEFAULT);
        byte[] added = new byte[32];
        for (int i = 0; i < added.length; i++) {
            added[i] = (byte) (3 * i + 1);
        }
        nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(IconDbHelper.getInstance(app).getWritableDatabase())
                .put(new DynamicIcon(300, "appId2", "pName2", Base64.encodeToString(added, Base64.DEFAULT),
                        DynamicIcon.TYPE.TYPE_NOTIFICATION_ICON));
        // a minute near now lets the sync complete, which starts the icon service
        StandInBand band = BandPhone.synced(app, new StandInBand(paired.address, "03", "1234")
                .addMinute((System.currentTimeMillis() + 30000L) / 60000L * 60000L, 40, 25, 2, 1));

        assertTrue(BandPhone.runUntil(15000, () -> icons.getPendingNotificationIcon() == null));
        assertArrayEquals(seeded, band.icon(256));
        assertArrayEquals(added, band.icon(300));
    }
}
