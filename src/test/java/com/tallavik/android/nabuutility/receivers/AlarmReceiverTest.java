package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * The 15-minute sync alarm signs in again (first time in 40 min) and starts the
     * sync, which stores the band's latest minute and completes; the outstanding-minute
     * aggregation starts too (first time in 30 min).
     */
    @Test
    public void syncAlarmSyncsTheBand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:0B", "03", "1234");
        PairedBand.pair(app, band);
        long now = (System.currentTimeMillis() + 30000L) / 60000L * 60000L; // the band's latest minute, nearest now
        band.addMinute(now, 40, 25, 2, 1);
        AppUtils.scheduleSyncAlarm(app);

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();

        assertTrue(BandPhone.runUntil(180000, () -> PairingManager.getInstance().getSelectedDevice(app).lastSyncDate > 0));
        assertEquals(now / 1000L, FitnessDao.getInstance(app).listByDevice(band.serial, "ASC").get(0).recordTimeStamp);
        assertTrue(BandPhone.started().contains("OutstandingFitnessDetailProcessService"));
    }
}
