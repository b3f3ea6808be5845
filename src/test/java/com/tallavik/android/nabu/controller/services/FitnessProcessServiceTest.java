package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FitnessProcessServiceTest {

    /**
     * After a sync, a minute the band holds but whose packet never reached the phone is asked
     * for (0x57) in the gap between the stored minutes, and the band's answer (0x58) is stored.
     */
    @Test
    public void backFillsAMissedMinuteFromTheBand() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:0F", "03", "1234");
        PairedBand.pair(app, band);
        long now = System.currentTimeMillis() / 60000L * 60000L; // the band's minute now
        band.addMinute(now - 360000L, 10, 5, 1, 0)
                .addMinute(now - 300000L, 20, 10, 1, 0)
                .addMinute(now - 120000L, 30, 15, 1, 0)
                .addMinute(now - 60000L, 35, 15, 1, 0);
        for (long m = 0; m <= 5; m++) { // on to five minutes ahead, as the service looks for the minute before it starts
            band.addMinute(now + m * 60000L, 40, 20, 2, 1);
        }
        app.startService(new Intent(app, SyncService.class));
        assertTrue(BandPhone.runUntil(180000, () -> PairingManager.getInstance().getSelectedDevice(app).lastSyncDate > 0
                && !NabuPrefs.getBoolean2(app, "SYNC_IN_PROGRESS")));

        band.addMinute(now - 240000L, 77, 55, 4, 1);
        app.startService(new Intent(app, FitnessProcessService.class));

        FitnessDao minutes = FitnessDao.getInstance(app);
        assertTrue(BandPhone.runUntil(30000, () -> minutes.listByDevice(band.serial, "ASC").size() == 11));
        Fitness missed = minutes.listByDevice(band.serial, "ASC").get(2);
        assertEquals((now - 240000L) / 1000L, missed.recordTimeStamp);
        assertEquals(77, missed.steps);
    }
}
