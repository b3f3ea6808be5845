/*
 * Works through today and the 14 days before it. For each day it reads the sleep detail records,
 * counts their data points by value, and builds one SleepHistory if the day has details. Points
 * equal to 0, 1 and 2 add to good, bad and awake, and each run of consecutive 2s adds one to
 * awakeCount. All histories are saved together at the end. Any exception aborts the whole run and
 * reports failure to the callback.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tallavik.android.nabu.base.db.dao.SleepDetailsDao;
import com.tallavik.android.nabu.base.db.dao.SleepHistoryDao;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.db.models.SleepHistory;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Computes daily sleep history from sleep data points
 */
public class SleepHistoryTask extends AsyncTask<Void, Void, Boolean> {
    AuthCallback callback;
    Context context;

    public SleepHistoryTask(final WeakReference<Context> contextWR, AuthCallback callback) {
        super();
        context = contextWR.get();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // cal starts at today's start and moves back one calendar day per pass.
            Calendar cal = DateTimeUtils.getCalendar(context);
            cal.setTimeInMillis(DateTimeUtils.getTodayStart(context));
            List<SleepHistory> histories = new ArrayList<>(1);
            DatabaseProvider.getInstance().getSleepDao(context);
            SleepDetailsDao sleepDetailsDao = DatabaseProvider.getInstance().getHeartRateDao(context);
            for (int i = 0; i < 15; i++) {
                // Each day spans from cal's time to DateTimeUtils.endOfDay for that time. A day
                // with no details produces no history row.
                List<SleepDetails> details = sleepDetailsDao.getDetailsBetween(cal.getTimeInMillis(), DateTimeUtils.endOfDay(context, cal.getTimeInMillis()));
                if (details != null && details.size() > 0) {
                    SleepHistory history = new SleepHistory();
                    history.timestamp = DateTimeUtils.startOfDay(context, cal.getTimeInMillis());
                    history.recordDate = history.timestamp / 1000;
                    int good = 0, bad = 0, awake = 0, transitions = 0;

                    for (SleepDetails detail : details) {
                        List<Integer> data = detail.getData();
                        if (data != null && data.size() > 0) {
                            // prev is reset to 0 for each detail record. A record that starts with
                            // 2 therefore begins a new awake run even if the previous record ended
                            // awake.
                            int prev = 0;
                            for (Integer point : data) {
                                // Values other than 0, 1 and 2 are not counted, but they still
                                // become prev.
                                switch (point) {
                                    case 0:
                                        good++;
                                        break;
                                    case 1:
                                        bad++;
                                        break;
                                    case 2:
                                        awake++;
                                        // Example: data 0,2,2,1,2 gives good 1, bad 1, awake 3 and
                                        // awakeCount 2.
                                        if (prev != 2) {
                                            transitions++;
                                        }
                                        break;
                                }
                                prev = point;
                            }
                        }
                    }
                    history.good = good;
                    history.bad = bad;
                    history.awake = awake;
                    history.awakeCount = transitions;
                    histories.add(history);
                }
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }

            // Nothing is written when no day had details.
            if (histories.size() > 0) {
                SleepHistoryDao historyDao = SleepHistoryDao.getInstance(context);
                historyDao.putHistoryList(histories);
            }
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
