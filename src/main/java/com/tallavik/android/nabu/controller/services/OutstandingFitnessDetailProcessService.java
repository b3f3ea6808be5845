/*
 * Worker-thread service that replays outstanding fitness details through FitnessAggregateTask.
 * Each run first deletes details older than eight days before the current GMT midnight. If any
 * band is paired, it then loads the remaining details and posts one aggregate task per timestamp
 * to a main-looper handler, each 100 ms after its item is reached and about 500 ms apart. Without
 * paired bands, the remaining details stay in the database for a later run.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.models.OutstandingFitnessDetail;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.db.dao.OutstandingFitnessDao;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.tasks.FitnessAggregateTask;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class OutstandingFitnessDetailProcessService extends IntentService
{
    OutstandingFitnessDao fitnessDao;
    boolean debug = false;
    boolean processing = false;

    /**
     * Created when the service is constructed, which happens on the main thread, so the posted
     * runnables start their tasks from there.
     */
    Handler handler = new Handler();

    public OutstandingFitnessDetailProcessService()
    {
        super("OFDProcessService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!processing)
        {
            // The DAO is fetched once and reused across intents.
            if (fitnessDao == null)
            {
                fitnessDao = DatabaseProvider.getInstance().getActivityDao(this);
            }
            purgeOldFitnessDetails();

            List<WearableDevice> pairedDevices = PairingManager.getInstance().getPairedDevices(this);
            if (pairedDevices != null && !pairedDevices.isEmpty())
            {
                List<OutstandingFitnessDetail> all = fitnessDao.getAll();

                if (debug && all != null && all.size() > 0)
                    Logger.d("RemoteFitnessProcessing size: " + all.size());

                // An empty list posts no tasks.
                for (final OutstandingFitnessDetail ofd : all)
                {
                    processing = true;
                    if (debug)
                        Logger.d("RemoteFitnessProcessing: " + ofd.timeStamp);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new FitnessAggregateTask(new WeakReference<>(OutstandingFitnessDetailProcessService.this), ofd.timeStamp).execute();
                        }
                    }, 100);
                    try
                    {
                        // Paces the loop: n details keep the worker busy for about n × 500 ms (4
                        // details take about 2 s), so their tasks start roughly half a second
                        // apart.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                processing = false;
            }
        }
    }

    /**
     * Cutoff example: with now at midnight of the 10th, adding -8 days gives midnight of the 2nd,
     * and Calendar rolls back into the previous month when needed. Failures are only printed, so
     * processing continues afterwards.
     */
    private void purgeOldFitnessDetails()
    {
        try
        {
            long now = CommonUtils.getGmtMidnightMillis();
            // A GMT calendar matches the GMT midnight base, so no local offset shifts the cutoff.
            Calendar eightDaysAgo = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            eightDaysAgo.setTimeInMillis(now);
            eightDaysAgo.add(Calendar.DAY_OF_MONTH, -8);
            long time = eightDaysAgo.getTimeInMillis();
            fitnessDao.deleteOlderThan(time);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
