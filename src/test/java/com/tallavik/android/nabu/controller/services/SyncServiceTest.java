package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * A sync started as the app starts it connects and authenticates with the band, reads
     * the past days' totals (0x59) into the history and today's totals (0x5A) into the summary,
     * once the band's latest minute has arrived; then it completes.
     */
    @Test
    public void syncReadsThePastDaysAndTodaysTotals() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:01", "03", "1234");
        PairedBand.pair(app, band);
        long yesterday = DateTimeUtils.getTodayStart(app) - 12 * 3600000L + 420000L;
        // yesterday's minute, and the minute nearest now, which ends the sync's wait for data
        band.addMinute(yesterday, 500, 300, 20, 1).addMinute((System.currentTimeMillis() + 30000L) / 60000L * 60000L, 40, 25, 2, 1);

        app.startService(new Intent(app, SyncService.class));

        assertTrue(BandPhone.runUntil(180000, () -> PairingManager.getInstance().getSelectedDevice(app).lastSyncDate > 0));
        long day = DateTimeUtils.startOfDay(app, yesterday);
        Cursor history = DatabaseProvider.getInstance().getDeviceDao(app).queryTotals(day, DateTimeUtils.endOfDay(app, day));
        assertTrue(history.moveToFirst());
        assertEquals(500, history.getInt(0));
        history.close();
        assertEquals(40, PairingManager.getInstance().getFitnessDetails().steps);
    }
}
