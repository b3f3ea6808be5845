package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FitnessProcessServiceTest {

    private static void minute(Application app, long utcSeconds, int steps) {
        Fitness row = new Fitness();
        row.deviceId = "BAND000F";
        row.address = "C0:FF:EE:00:00:0F";
        row.recordTimeStamp = utcSeconds;
        row.steps = steps;
        FitnessDao.getInstance(app).upsert(row);
    }

    /**
     * F6: minute rows older than 15 days are deleted. For the gap between the latest minute and
     * the ones before it, the back-fill asks BleCommandSender.setClock, whose header is an empty
     * byte literal: ByteBuffer.allocate(header[1]) throws inside the task, so no request is queued
     * for the band.
     */
    @Test
    public void dropsOldMinutesAndStopsAtTheBackFillRequest() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:0F";
        paired.deviceId = "BAND000F";
        PairingManager.getInstance().selectDevice(app, paired);
        PairingManager.getInstance().getPendingAddresses().add(paired.address); // connected, no sync running
        long lastMinute = (System.currentTimeMillis() / 60000L - 1) * 60L;
        minute(app, lastMinute - 16 * 86400L, 5);
        minute(app, lastMinute - 360, 10);
        minute(app, lastMinute - 300, 20);
        minute(app, lastMinute, 30);

        app.startService(new Intent(app, FitnessProcessService.class));
        BandPhone.runUntil(3000, () -> false);

        assertEquals(3, FitnessDao.getInstance(app).listByDevice("BAND000F", "ASC").size());
        assertEquals(0, BLETaskQueue.getInstance().size());
    }
}
