/*
 * Rebuilds chart data for today and the 14 days before it from FitnessDao records. For each day it
 * builds one FitnessHistory total and collects it in a list, which is stored with a single
 * putHistoryList call after the loop. It also writes that day's non-empty 15-minute slot summaries
 * through ServerFitnessDao.replaceRange. A failure inside one of a day's two blocks is printed and
 * only that block is skipped. A failure outside them ends the run with false, and the result
 * reaches the AuthCallback on the main thread.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.dao.ServerFitnessDao;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FitnessChartSyncTask  extends AsyncTask<Void, Void, Boolean> {
    AuthCallback callback;
    Context context;

    public FitnessChartSyncTask(final WeakReference<Context> contextWR, AuthCallback callback) {
        super();
        context = contextWR.get();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Logger.d("Sync: Update chart db data locally");
            // cal starts at today's start and moves back one day per pass. For the first pass,
            // endOfDay is the time of a fresh DateTimeUtils calendar rather than a computed end of
            // day.
            Calendar cal = DateTimeUtils.getCalendar(context);
            cal.setTimeInMillis(DateTimeUtils.getTodayStart(context));
            long endOfDay = DateTimeUtils.getCalendar(context).getTimeInMillis();
            List<FitnessHistory> fitnessHistoryList = new ArrayList<>(1);
            FitnessHistoryDao fitnessHistoryDao = DatabaseProvider.getInstance().getDeviceDao(context);
            ServerFitnessDao serverFitnessDao = DatabaseProvider.getInstance().getFitnessDao(context);
            FitnessDao nabuFitnessDao = FitnessDao.getInstance(context);
            // Fifteen passes: today plus 14 earlier days.
            for (int i = 0; i < 15; i++) {
                Fitness summary;
                try {
                    summary = nabuFitnessDao.aggregateBetween(cal.getTimeInMillis(), endOfDay);
                    if (summary != null) {
                        int total = summary.steps + summary.distance + summary.calories + summary.activeMins;
                        if (total > 0) {
                            FitnessHistory history = new FitnessHistory();
                            history.timestamp = cal.getTimeInMillis();
                            history.steps = summary.steps;
                            history.distanceWalked = summary.distance;
                            history.calories = summary.calories;
                            // Stored as whole minutes through integer division; for example, 125
                            // becomes 2.
                            history.activeMins = summary.activeMins / 60;
                            fitnessHistoryList.add(history);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // 15-minute slots, at most 96 per day
                    long start = cal.getTimeInMillis();
                    // Each slot is inclusive, for example 00:00:00.000 to 00:14:59.999, the same
                    // window shape that FitnessAggregateTask uses.
                    long end = start + (15 * 60 * 1000) - 1;
                    List<Fitness> summaryList = new ArrayList<>(2);
                    // The loop stops after 96 slots or at the first slot that would end past
                    // endOfDay. Example: with endOfDay at 10:20, the last slot aggregated is 10:00
                    // to 10:14:59.999.
                    for (int j = 0; j < 96 && end <= endOfDay; j++, start += (15 * 60 * 1000), end = start + (15 * 60 * 1000) - 1) {
                        summary = nabuFitnessDao.aggregateBetween(start, end);
                        if (summary != null) {
                            int total = summary.steps + summary.distance + summary.calories + summary.activeMins;
                            if (total > 0) {
                                // Slots whose total is zero are skipped, so empty quarters are
                                // never sent to replaceRange.
                                summary.recordTimeStamp = start;
                                summaryList.add(summary);
                            }
                        }
                    }

                    if (summaryList.size() > 0) {
                        serverFitnessDao.replaceRange(summaryList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After moving back a day, endOfDay is recomputed as the end of that earlier day.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                endOfDay = DateTimeUtils.endOfDay(context, cal.getTimeInMillis());
            }
            // All days are stored in one call here. If it throws, the task reports false even
            // though slot summaries were already written.
            fitnessHistoryDao.putHistoryList(fitnessHistoryList);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        notifyResult(isSuccess);
    }

    /**
     * On failure, onError receives an empty message. With a null callback the result is dropped.
     */
    protected void notifyResult(Boolean isSuccess) {
        if (callback != null) {
            if (isSuccess) {
                callback.onSuccess();
            } else {
                callback.onError("");
            }
        }
        super.onPostExecute(isSuccess);
    }
}
