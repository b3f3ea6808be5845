package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.ble.util.BleUuids;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.utils.SleepDetailsUtils;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataPersistanceServiceTest {

    /**
     * F2 (and the F7 quarter-hour step): each 0x10 packet the band notifies on 3A01 reaches
     * DataPersistanceService as SyncService forwards it; it is decoded with the user's key and
     * stored as a minute row, and the minute at a quarter hour aggregates the 15 minutes before it
     * into the server-side store. A packet the band sends unencoded is dropped.
     */
    @Test
    public void storesTheBandsMinutePackets() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        String user = ServiceLocator.getInstance().getAccountApi().getSessionToken(app);
        long quarter = (System.currentTimeMillis() / 900000L - 2) * 900000L;
        StandInBand band = new StandInBand("C0:FF:EE:00:00:02", "03", "1234")
                .ownedBy(UuidEncoder.getInstance().deriveKey(user))
                .addMinute(quarter - 120000L, 100, 70, 6, 1)
                .addMinute(quarter - 60000L, 50, 30, 3, 1)
                .addMinute(quarter, 10, 5, 1, 0);
        List<byte[]> packets = band.minutePackets();
        packets.add(new StandInBand("C0:FF:EE:00:00:02", "03", "1234").addMinute(quarter + 60000L, 9, 9, 9, 9)
                .minutePackets().get(0));

        for (byte[] packet : packets) {
            Intent forward = new Intent(app, DataPersistanceService.class);
            forward.putExtra("EXTRA_ADDRESS", band.address);
            forward.putExtra("EXTRA_UUID", BleUuids.NABU_3A01_UUID);
            forward.putExtra("EXTRA_DATA", packet);
            forward.putExtra("EXTRA_DEVICE_ID", "BAND0002");
            app.startService(forward);
            BandPhone.runUntil(300, () -> false);
        }

        FitnessDao minutes = FitnessDao.getInstance(app);
        assertTrue(BandPhone.runUntil(10000, () -> {
            List<Fitness> rows = minutes.listByDevice("BAND0002", "ASC");
            return rows != null && rows.size() == 3;
        }));
        Fitness first = minutes.listByDevice("BAND0002", "ASC").get(0);
        assertEquals((quarter - 120000L) / 1000L, first.recordTimeStamp);
        assertEquals(100, first.steps);
        assertEquals(70, first.distance);
        assertTrue(BandPhone.runUntil(10000, () -> {
            Cursor c = DatabaseProvider.getInstance().getFitnessDao(app).totalsBetween(quarter - 900000L, quarter - 1);
            boolean done = c != null && c.moveToFirst() && c.getInt(0) == 150;
            if (c != null) c.close();
            return done;
        }));
    }

    /**
     * H5: a night the band sends (0x12 header, 0x13 data) is gathered until all its minutes have
     * arrived, written to the sleep file and stored as sleep details.
     */
    @Test
    public void storesTheBandsSleep() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        String user = ServiceLocator.getInstance().getAccountApi().getSessionToken(app);
        long start = (System.currentTimeMillis() / 3600000L - 10) * 3600000L;
        StringBuilder night = new StringBuilder();
        for (int minute = 0; minute < 200; minute++) {
            night.append(minute < 20 || minute >= 180 ? '0' : '1');
        }
        StandInBand band = new StandInBand("C0:FF:EE:00:00:02", "03", "1234")
                .ownedBy(UuidEncoder.getInstance().deriveKey(user))
                .addSleep(start, night.toString());

        for (byte[] packet : band.sleepPackets()) {
            Intent forward = new Intent(app, DataPersistanceService.class);
            forward.putExtra("EXTRA_ADDRESS", band.address);
            forward.putExtra("EXTRA_UUID", BleUuids.NABU_3A01_UUID);
            forward.putExtra("EXTRA_DATA", packet);
            forward.putExtra("EXTRA_DEVICE_ID", "BAND0002");
            app.startService(forward);
            BandPhone.runUntil(300, () -> false);
        }

        assertTrue(BandPhone.runUntil(10000, () -> {
            List<SleepDetails> nights = DatabaseProvider.getInstance().getHeartRateDao(app)
                    .getDetailsBetween(start - 3600000L, start + 5 * 3600000L);
            return nights != null && !nights.isEmpty();
        }));
        SleepDetails stored = DatabaseProvider.getInstance().getHeartRateDao(app)
                .getDetailsBetween(start - 3600000L, start + 5 * 3600000L).get(0);
        assertEquals(start, stored.startTime);
        assertEquals(start + 200 * 60000L, stored.endTime);
        assertEquals(SleepDetailsUtils.toRawDataString(night.toString()), stored.rawData);
    }
}
