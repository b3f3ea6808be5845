package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.utils.SleepDetailsUtils;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataPersistanceServiceTest {

    /**
     * The minute packets the band notifies on 3A01 during a sync are decoded with the user's
     * key and stored as minute rows; the minute at a quarter hour aggregates the 15 minutes before
     * it into the server-side store.
     */
    @Test
    public void storesTheBandsMinutes() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the start of the previous quarter hour. At 10:37 the current quarter starts at
        // 10:30, and one back gives 10:15.
        long quarter = (System.currentTimeMillis() / 900000L - 1) * 900000L;
        // Two minutes fall before the quarter and one falls on it. The on-quarter minute is the
        // one that triggers the aggregate of the 15 minutes before it.
        StandInBand band = new StandInBand("C0:FF:EE:00:00:02", "03", "1234")
                .addMinute(quarter - 120000L, 100, 70, 6, 1)
                .addMinute(quarter - 60000L, 50, 30, 3, 1)
                .addMinute(quarter, 10, 5, 1, 0);

        PairedBand.pair(app, band);
        app.startService(new Intent(app, SyncService.class));

        FitnessDao minutes = FitnessDao.getInstance(app);
        // The wait polls for up to 180 s until the total over [quarter minus 15 min, quarter minus
        // 1 ms] is 150, the 100 + 50 steps of the two earlier minutes. The quarter's own 10 steps
        // fall outside that range. Each cursor is closed on every poll.
        assertTrue(BandPhone.runUntil(180000, () -> {
            Cursor c = DatabaseProvider.getInstance().getFitnessDao(app).totalsBetween(quarter - 900000L, quarter - 1);
            boolean done = c != null && c.moveToFirst() && c.getInt(0) == 150;
            if (c != null) c.close();
            return done;
        }));
        List<Fitness> rows = minutes.listByDevice(band.serial, "ASC");
        // All three minutes are stored in ascending time. recordTimeStamp is in seconds, hence the
        // division by 1000.
        assertEquals(3, rows.size());
        assertEquals((quarter - 120000L) / 1000L, rows.get(0).recordTimeStamp);
        assertEquals(100, rows.get(0).steps);
        assertEquals(70, rows.get(0).distance);
    }

    /**
     * A night the band sends during a sync (0x12 header, 0x13 data) is gathered until all its
     * minutes have arrived and stored as sleep details.
     */
    @Test
    public void storesTheBandsSleep() {
        Application app = RuntimeEnvironment.getApplication();
        // The night starts on the whole hour ten hours back, so it has ended well before now.
        long start = (System.currentTimeMillis() / 3600000L - 10) * 3600000L;
        StringBuilder night = new StringBuilder();
        // The 200 minutes are 20 of '0', then 160 of '1', then 20 of '0'.
        for (int minute = 0; minute < 200; minute++) {
            night.append(minute < 20 || minute >= 180 ? '0' : '1');
        }
        StandInBand band = new StandInBand("C0:FF:EE:00:00:03", "03", "1234").addSleep(start, night.toString());

        PairedBand.pair(app, band);
        app.startService(new Intent(app, SyncService.class));

        // The window from one hour before start to five hours after covers the whole 200-minute (3
        // h 20 min) night.
        assertTrue(BandPhone.runUntil(180000, () -> {
            List<SleepDetails> nights = DatabaseProvider.getInstance().getHeartRateDao(app)
                    .getDetailsBetween(start - 3600000L, start + 5 * 3600000L);
            return nights != null && !nights.isEmpty();
        }));
        SleepDetails stored = DatabaseProvider.getInstance().getHeartRateDao(app)
                .getDetailsBetween(start - 3600000L, start + 5 * 3600000L).get(0);
        assertEquals(start, stored.startTime);
        // The end time is start plus the 200 minutes the band sent.
        assertEquals(start + 200 * 60000L, stored.endTime);
        // The raw data is compared after the same conversion the app applies, not as the band's
        // character string.
        assertEquals(SleepDetailsUtils.toRawDataString(night.toString()), stored.rawData);
    }
}
