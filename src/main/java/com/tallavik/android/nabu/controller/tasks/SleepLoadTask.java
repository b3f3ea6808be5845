/*
 * Adds up the minutes covered by all sleep detail records in a range. It returns them as a single
 * SleepHistory, with the sum in good and the timestamp set to the range start, to a listener on
 * the main thread. After an exception, the list can be empty and is still delivered.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tallavik.android.nabu.base.db.dao.SleepDetailsDao;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.db.models.SleepHistory;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SleepLoadTask extends AsyncTask<Void, Void, Boolean> {
    public interface SleepHistoryListener{
        void onSleepHistoryLoaded(List<SleepHistory> results);
    }

    Context context;
    SleepHistoryListener listener;
    List<SleepHistory> histories = new ArrayList<>(2);
    long startTime = 0;
    long endTime = 0;

    public SleepLoadTask(final WeakReference<Context> contextWR, long startdt, long enddt, SleepHistoryListener listener){
        context = contextWR.get();
        this.listener = listener;
        startTime = startdt;
        endTime = enddt;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            int hc = 0;
            SleepDetailsDao sleepDetailsDao = DatabaseProvider.getInstance().getHeartRateDao(context);
            List<SleepDetails> details = sleepDetailsDao.getDetailsBetween(startTime,endTime);
            for (SleepDetails item : details) {
                // Each record adds whole minutes, truncated per record. For example, 90,000 ms
                // adds 1, so two such records add 2, not 3.
                hc += (item.endTime - item.startTime)/60000;
            }
            SleepHistory history = new SleepHistory();
            history.timestamp = startTime;
            history.good = hc;
            histories.add(history);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is null. notifyResult ignores it and delivers histories regardless.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        notifyResult(isSuccess);
    }

    protected void notifyResult(Boolean isSuccess) {
        if (listener != null) {
            listener.onSleepHistoryLoaded(histories);
        }
        super.onPostExecute(isSuccess);
    }
}
