package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutstandingFitnessDetailProcessServiceTest {

    /**
     * Reads the first column of the first row and closes the cursor; an empty cursor gives -1,
     * which never matches, so runUntil keeps waiting.
     */
    private static int total(Cursor c) {
        int steps = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return steps;
    }

    /**
     * The minutes a sync stored from the band are summed into their 15-minute bucket and
     * into the day's history.
     */
    @Test
    public void aggregatesTheSyncedMinutesIntoQuarterHours() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the start of the previous 15-minute bucket. If now is 10:07, quarter is 09:45,
        // the minutes fall at 09:31 and 09:32, and the bucket checked spans 09:30 to just before
        // 09:45, giving 100+200 = 300 steps.
        long quarter = (System.currentTimeMillis() / 900000L - 1) * 900000L;
        StandInBand band = new StandInBand("C0:FF:EE:00:00:0E", "03", "1234")
                .addMinute(quarter - 840000L, 100, 70, 6, 1)
                .addMinute(quarter - 780000L, 200, 140, 9, 1);
        PairedBand.pair(app, band);
        app.startService(new Intent(app, SyncService.class));
        assertTrue(BandPhone.runUntil(180000, () -> FitnessDao.getInstance(app).listByDevice(band.serial, "ASC").size() == 2));

        app.startService(new Intent(app, OutstandingFitnessDetailProcessService.class));

        assertTrue(BandPhone.runUntil(30000, () ->
                total(DatabaseProvider.getInstance().getFitnessDao(app).totalsBetween(quarter - 900000L, quarter - 1)) == 300));
        long day = DateTimeUtils.startOfDay(app, quarter - 900000L);
        // The day's total is only required to reach 300, since the day can hold more than this one
        // bucket.
        assertTrue(BandPhone.runUntil(10000, () ->
                total(DatabaseProvider.getInstance().getDeviceDao(app).queryTotals(day, DateTimeUtils.endOfDay(app, day))) >= 300));
    }
}
