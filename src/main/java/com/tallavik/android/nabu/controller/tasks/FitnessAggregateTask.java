/*
 * Rolls the FitnessDao records of one finished 15-minute GMT window into a single summary and
 * writes it through ServerFitnessDao when its combined total is larger than what that store
 * already holds for the window. After such a write it re-totals the whole day and updates the
 * FitnessHistoryDao daily row if the new total is larger. Work only happens when the given
 * timestamp falls on a quarter-hour minute; otherwise the task returns at once. The window bounds
 * are kept in fields that doInBackground sets before any query. At the end the window start is
 * removed from or added to the outstanding list, depending on how many records the window held.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.dao.OutstandingFitnessDao;
import com.tallavik.android.nabu.base.db.dao.ServerFitnessDao;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.tape.server.tasks.CompletedTask;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

public class FitnessAggregateTask extends AsyncTask<Void, Void, Boolean> {
    Context context;
    /**
     * Inclusive bounds of the window being aggregated, in epoch milliseconds. They are only
     * meaningful after doInBackground has passed the quarter-hour check.
     */
    long windowStart;
    long windowEnd;
    /**
     * Epoch milliseconds the task was started for. Its minute field decides whether any work
     * happens.
     */
    long timestamp;
    EventBusWrapper bleManager;
    /**
     * Gates every Logger.d call. It is false as shown, so nothing is logged unless this value
     * changes.
     */
    boolean debugEnabled = false;

    public FitnessAggregateTask(final WeakReference<Context> contextWR, long timestamp) {
        super();
        // The referent is read once here and then held strongly for the life of the task. It is
        // null if it was already cleared.
        context = contextWR.get();
        this.timestamp = timestamp;
        bleManager = EventBusWrapper.getInstance();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // GMT keeps the quarter-hour test and the window bounds independent of the device zone.
        // Seconds and milliseconds are then zeroed so the window lines up with whole minutes.
        Calendar currCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        currCal.setTimeInMillis(timestamp);
        currCal.set(Calendar.SECOND, 0);
        currCal.set(Calendar.MILLISECOND, 0);

        // Example: 10:30:42 becomes 10:30:00, and minute 30 passes the test. Stepping back one
        // minute gives windowEnd 10:29:59.999, and stepping back 14 more gives windowStart
        // 10:15:00, a 15-minute window. At 10:31 the task returns true without touching any
        // database.
        if (currCal.get(Calendar.MINUTE) % 15 == 0) {
            currCal.add(Calendar.MINUTE, -1);
            windowEnd = currCal.getTimeInMillis()+59999;
            currCal.add(Calendar.MINUTE, -14);
            windowStart = currCal.getTimeInMillis();
            if (debugEnabled) Logger.d("RemoteData: Aggregate 15 min for " + currCal.getTime().toString());
        }
        else {
            if (debugEnabled) Logger.d("RemoteData: Time is not multiplier of 15 min");
            return true;
        }

        OutstandingFitnessDao outstandingDao = DatabaseProvider.getInstance().getActivityDao(context);
        ServerFitnessDao serverFitnessDao = DatabaseProvider.getInstance().getFitnessDao(context);
        FitnessDao fitnessDao = FitnessDao.getInstance(context);
        Cursor cursor;

        try {
            // This count is used only at the end, to choose between deleting and inserting the
            // outstanding entry.
            int count = fitnessDao.countBetween(windowStart, windowEnd);
            if (debugEnabled) Logger.d("RemoteData: Number of records: " + count);
            Fitness summary = fitnessDao.aggregateBetween(windowStart, windowEnd);
            // Each total is a plain sum of steps, distance, calories and active minutes. It is
            // used only to compare how much data each side holds and is never stored.
            int totalLocal = 0, totalRemote = 0;
            if (summary != null) {
                totalLocal = summary.steps + summary.distance + summary.calories + summary.activeMins;
                if (debugEnabled) Logger.d("RemoteData: local summary " + summary.toString());
            }

            cursor = serverFitnessDao.totalsBetween(windowStart, windowEnd);
            if (cursor != null && cursor.moveToFirst()) {
                totalRemote = cursor.getInt(0) + cursor.getInt(1) + cursor.getInt(2) + cursor.getInt(3);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (debugEnabled) Logger.d("RemoteData: remote total: " + totalRemote);

            // totalLocal can only be above 0 when summary is non-null, so summary is safe to use
            // here. On a tie the existing remote value wins, so the window is rewritten only when
            // the local sum is larger.
            if (totalLocal > 0 && totalLocal > totalRemote) {
                // The stored summary is keyed by the window start and stamped with the wall-clock
                // time of this write.
                summary.recordTimeStamp = windowStart;
                summary.timeCreated = System.currentTimeMillis();
                serverFitnessDao.replace(summary);
                if (debugEnabled) Logger.d("RemoteData: update history...");

                // Day bounds come from DateTimeUtils using the context, not the GMT calendar
                // above. The day is re-totalled from ServerFitnessDao, which now includes the row
                // just replaced.
                long startOfDay = DateTimeUtils.startOfDay(context, windowStart);
                long endOfDay = DateTimeUtils.endOfDay(context, windowStart);
                cursor = serverFitnessDao.totalsBetween(startOfDay, endOfDay);
                int historyTotalLocal = 0;
                int historyTotalRemote = 0;
                FitnessHistory historyLocal = new FitnessHistory();
                if (cursor != null && cursor.moveToFirst()) {
                    // Cursor columns 0 to 3 map to steps, distance, calories and active minutes,
                    // in the same order used by the other totals cursors.
                    historyLocal.steps = cursor.getInt(0);
                    historyLocal.distanceWalked = cursor.getInt(1);
                    historyLocal.calories = cursor.getInt(2);
                    historyLocal.activeMins = cursor.getInt(3);
                    historyTotalLocal = historyLocal.steps + historyLocal.distanceWalked + historyLocal.calories + historyLocal.activeMins;
                    if (debugEnabled) Logger.d("RemoteData: local daily history: " + historyLocal.toString());
                }

                if (cursor != null) {
                    cursor.close();
                }
                // The daily totals already stored through FitnessHistoryDao for the same day are
                // the baseline for the comparison.
                FitnessHistoryDao deviceDao = DatabaseProvider.getInstance().getDeviceDao(context);
                cursor = deviceDao.queryTotals(startOfDay, endOfDay);
                if (cursor != null && cursor.moveToFirst()) {
                    FitnessHistory historyRemote = new FitnessHistory();
                    historyRemote.steps = cursor.getInt(0);
                    historyRemote.distanceWalked = cursor.getInt(1);
                    historyRemote.calories = cursor.getInt(2);
                    historyRemote.activeMins = cursor.getInt(3);
                    historyTotalRemote = historyRemote.steps + historyRemote.distanceWalked + historyRemote.calories + historyRemote.activeMins;
                    if (debugEnabled) Logger.d("RemoteData: remote daily history: " + historyRemote.toString());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // The daily row is written only when the new day total is strictly larger; equal
                // totals leave it unchanged.
                if (historyTotalLocal > historyTotalRemote) {
                    FitnessHistory fitnessHistory = new FitnessHistory();
                    fitnessHistory.timestamp = DateTimeUtils.startOfDay(context, windowStart);
                    // recordDate holds the same day start in seconds rather than milliseconds.
                    fitnessHistory.recordDate = fitnessHistory.timestamp / 1000;
                    fitnessHistory.steps = historyLocal.steps;
                    fitnessHistory.distanceWalked = historyLocal.distanceWalked;
                    fitnessHistory.calories = historyLocal.calories;
                    // Integer division by 60: 900 becomes 15, and 59 becomes 0.
                    fitnessHistory.activeMins = historyLocal.activeMins / 60;
                    if (debugEnabled) Logger.d("RemoteData: Update fitness summary: " + fitnessHistory.toString());
                    deviceDao.putHistory(fitnessHistory);
                    // A CompletedTask event is posted only when the updated day is before today,
                    // so a change to today's totals posts nothing.
                    if (fitnessHistory.timestamp < DateTimeUtils.getTodayStart(context)) {
                        bleManager.postEvent(new CompletedTask(null));
                    }
                }
            }
            // Exactly 15 records deletes the window's outstanding entry. Any other count,
            // including more than 15, inserts one.
            if (count == 15) {
                outstandingDao.deleteDetail(windowStart);
            } else {
                outstandingDao.insertOutstanding(windowStart);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
