package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.tallavik.android.nabu.base.db.dao.OutstandingFitnessDao;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutstandingFitnessDetailProcessServiceTest {

    private static int total(Cursor c) {
        int steps = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return steps;
    }

    /**
     * F7: the minutes a sync stored are summed into their 15-minute bucket and into the day's
     * history; outstanding slots older than 8 days are dropped.
     */
    @Test
    public void aggregatesOutstandingMinutesIntoQuarterHours() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:0E";
        paired.deviceId = "BAND000E";
        PairingManager.getInstance().selectDevice(app, paired);
        long quarter = (System.currentTimeMillis() / 900000L - 1) * 900000L;
        OutstandingFitnessDao outstanding = DatabaseProvider.getInstance().getActivityDao(app);
        for (int i = 1; i <= 3; i++) {
            Fitness minute = new Fitness();
            minute.deviceId = paired.deviceId;
            minute.address = paired.address;
            minute.recordTimeStamp = (quarter - 900000L + i * 60000L) / 1000L;
            minute.steps = 100 * i;
            FitnessDao.getInstance(app).upsert(minute);
            outstanding.insertOutstanding(minute.recordTimeStamp * 1000L);
        }
        outstanding.insertOutstanding(quarter - 9 * 86400000L);
        assertEquals(2, outstanding.getAll().size());

        app.startService(new Intent(app, OutstandingFitnessDetailProcessService.class));

        assertTrue(BandPhone.runUntil(10000, () ->
                total(DatabaseProvider.getInstance().getFitnessDao(app).totalsBetween(quarter - 900000L, quarter - 1)) == 600));
        long day = DateTimeUtils.startOfDay(app, quarter - 900000L);
        assertTrue(BandPhone.runUntil(5000, () ->
                total(DatabaseProvider.getInstance().getDeviceDao(app).queryTotals(day, DateTimeUtils.endOfDay(app, day))) >= 600));
        assertEquals(1, outstanding.getAll().size());
    }
}
