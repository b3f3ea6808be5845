/*
 * Loads daily fitness totals for a time range from FitnessHistoryDao and hands them to a listener
 * on the main thread. If no rows come back, or the last row read sums to zero, it aggregates the
 * FitnessDao records over the whole range instead. That aggregate is stored as a history row for
 * startTime and added to the returned list. The listener is called even after an exception, with
 * whatever was collected so far.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FitnessHistoryLoadTask extends AsyncTask<Void, Void, Boolean> {
    public interface FitnessHistoryListener{
        void onHistoryLoaded(List<FitnessHistory> results);
    }

    Context context;
    FitnessHistoryListener listener;
    /**
     * Filled on the background thread, then read by notifyResult after doInBackground has
     * finished.
     */
    List<FitnessHistory> histories = new ArrayList<>(2);
    long startTime = 0;
    long endTime = 0;

    public FitnessHistoryLoadTask(final WeakReference<Context> contextWR, long startTime, long endTime, FitnessHistoryListener listener){
        context = contextWR.get();
        this.listener = listener;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            FitnessHistoryDao historyDao = DatabaseProvider.getInstance().getDeviceDao(context);
            Cursor cursor = historyDao.queryTotals(startTime, endTime);
            // total is overwritten for each row, so after the loop it reflects only the last row
            // read.
            int total = 0;
            try {
            while (cursor.moveToNext()){
                FitnessHistory history = new FitnessHistory();
                history.steps = cursor.getInt(0);
                history.distanceWalked = cursor.getInt(1);
                history.calories = cursor.getInt(2);
                history.activeMins = cursor.getInt(3);
                total = history.steps + history.distanceWalked + history.calories + history.activeMins;
                histories.add(history);
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Example: with no rows, FitnessDao reports 500 steps, 400 distance, 30 calories and
            // 120 active, a total of 1050. A history with activeMins 2 is saved and returned. If
            // rows exist but the last one sums to zero, the fallback entry is appended after them.
            if (histories.size() == 0 || total == 0) {
                FitnessDao nabuFitnessDao = FitnessDao.getInstance(context);
                Fitness summary = nabuFitnessDao.aggregateBetween(startTime, endTime);
                if (summary != null) {
                    total = summary.steps + summary.distance + summary.calories + summary.activeMins;
                    if (total > 0) {
                        List<FitnessHistory> fitnessHistoryList = new ArrayList<>(1);

                        FitnessHistory history = new FitnessHistory();
                        history.timestamp = startTime;
                        history.steps = summary.steps;
                        history.distanceWalked = summary.distance;
                        history.calories = summary.calories;
                        history.activeMins = summary.activeMins / 60;
                        fitnessHistoryList.add(history);
                        historyDao.putHistoryList(fitnessHistoryList);
                        histories.add(history);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Boolean result is null. notifyResult does not read it, so the listener always
        // receives histories.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        notifyResult(isSuccess);
    }

    protected void notifyResult(Boolean isSuccess) {
        if (listener != null) {
            listener.onHistoryLoaded(histories);
        }
        super.onPostExecute(isSuccess);
    }
}
