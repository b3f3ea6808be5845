/*
 * Stores and reads fitness rows (steps, distance, calories, active minutes) in one SQLite table
 * through Cupboard, from a single shared instance. Each write path first deletes the rows whose
 * timestamp falls in the span the incoming data covers. It then inserts the new rows in the same
 * transaction, so data sent again replaces those rows instead of duplicating them. Reads either
 * return a single number or hand back an open Cursor of summed columns, which the caller must
 * close.
 */
package com.tallavik.android.nabu.base.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.models.NabuFitnessHistory;
import com.tallavik.android.nabu.base.util.DateConverter;

import java.util.Date;
import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import nl.qbusict.cupboard.DatabaseCompartment;

public class FitnessHistoryDao {
    /**
     * Assigned once under the class lock in getInstance. It is volatile so other threads see the
     * fully constructed instance.
     */
    static volatile FitnessHistoryDao instance;
    /**
     * Only gates Logger output, and nothing in this class sets it.
     */
    boolean debug = false;
    /**
     * Every method uses this one handle for both reads and writes.
     */
    SQLiteDatabase db;

    Class<FitnessHistory> type;

    private FitnessHistoryDao(Context context) {
        db = ServerDataHelper.getInstance(context).getReadableDatabase();
        type = FitnessHistory.class;
    }

    /**
     * Uses double-checked locking. The context is used only by the first call, and later calls
     * return the existing instance whatever context they pass.
     */
    public static FitnessHistoryDao getInstance(Context mContext) {
        if (instance == null) {
            synchronized (FitnessHistoryDao.class) {
                if (instance == null) {
                    instance = new FitnessHistoryDao(mContext);
                }
            }
        }
        return instance;
    }

    public void putHistoryArray(NabuFitnessHistory[] dailyHistory) {
        if (dailyHistory == null || dailyHistory.length == 0)
            return;

        db.beginTransaction();
        // startDate is multiplied by 1000, so it is held in seconds while the table stores
        // milliseconds; for example, 86,400 s becomes 86,400,000 ms.
        long firstStart = dailyHistory[0].startDate * 1000L;
        long lastStart = dailyHistory[dailyHistory.length - 1].startDate * 1000L;
        String[] timePeriod;
        // The array may arrive in either order. The smaller start becomes the lower bound and
        // endOfDay of the larger start the upper bound, so the delete covers every day the batch
        // touches.
        if (firstStart <= lastStart) {
            timePeriod = new String[]{String.valueOf(firstStart), String.valueOf(DateConverter.endOfDay(lastStart))};
        } else {
            timePeriod = new String[]{String.valueOf(lastStart), String.valueOf(DateConverter.endOfDay(firstStart))};
        }
        // Clearing the span before inserting is what makes a resent day replace its rows. It runs
        // inside the same transaction as the inserts.
        db.delete(cupboard().getTable(FitnessHistory.class), "timestamp between ? and ?", timePeriod);


        DatabaseCompartment dao = cupboard().withDatabase(db);

        for (NabuFitnessHistory nh : dailyHistory) {
            if (debug)
                Logger.e("NabuFitnessHistory.starttime# " + new Date(nh.startDate * 1000L).toString());

            dao.put(new FitnessHistory(nh));
        }
        // If setTransactionSuccessful is not called, endTransaction rolls back both the delete and
        // the inserts.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void putHistoryList(List<FitnessHistory> dailyHistory) {
        if (dailyHistory == null || dailyHistory.size() == 0)
            return;

        db.beginTransaction();

        // Unlike the array path, these timestamps are already in milliseconds and are used as they
        // are.
        long startTimestamp = dailyHistory.get(0).timestamp;
        long endTimestamp = dailyHistory.get(dailyHistory.size() - 1).timestamp;
        // For a one-element list, or equal ends, the end is pushed forward by 86,399,999 ms before
        // endOfDay is applied below; for example, 0 becomes 86,399,999.
        if (startTimestamp == endTimestamp)
            endTimestamp += (DateUtils.DAY_IN_MILLIS - 1);

        String[] timePeriod;
        if (startTimestamp <= endTimestamp) {
            timePeriod = new String[]{
                    String.valueOf(startTimestamp),
                    String.valueOf(DateConverter.endOfDay(endTimestamp))
            };
        } else {
            timePeriod = new String[]{
                    String.valueOf(endTimestamp),
                    String.valueOf(DateConverter.endOfDay(startTimestamp))
            };
        }

        db.delete(cupboard().getTable(FitnessHistory.class), "timestamp between ? and ?", timePeriod);

        DatabaseCompartment dao = cupboard().withDatabase(db);

        for (FitnessHistory dh : dailyHistory)
            dao.put(dh);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Replaces only a row with exactly the same timestamp; other rows in the same day are left as
     * they are.
     */
    public void putHistory(FitnessHistory history) {
        if (history == null) return;
        db.beginTransaction();
        long timestamp = history.timestamp;
        db.delete(cupboard().getTable(FitnessHistory.class), "timestamp = ? ", new String[]{String.valueOf(timestamp)});

        DatabaseCompartment dao = cupboard().withDatabase(db);
        dao.put(history);
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    public long getTotalDistanceWalked() {

        // SQLite total() yields 0.0 rather than NULL on an empty table, and getLong truncates the
        // floating-point result.
        String query = "select total(distanceWalked) from " + cupboard().getTable(FitnessHistory.class);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                long result = cursor.getLong(0);
                cursor.close();
                return result;
            } else
                cursor.close();
        }
        // Reached when no cursor or no row comes back.
        return 0;
    }


    /**
     * gets the total of all history between the two timestamps
     * will return 1 row
     */
    public Cursor queryTotals(long startTimestamp, long endTimestamp) {
        // BETWEEN includes both ends. The cursor is returned open and the caller must close it.
        String query =
                "select "
                        + " total(steps),total(distanceWalked),total(calories),total(activeMins)"
                        + " from " + cupboard().getTable(FitnessHistory.class)
                        + " where timestamp between ? and ? ;";
        return db.rawQuery(query, new String[]{startTimestamp + "", endTimestamp + ""});
    }

    /**
     * gets daily totals for all history between the two timestamps
     */
    public Cursor queryDailyTotalsBetween(long startTimestamp, long endTimestamp) {

        // Rows that share a timestamp are summed into one row, newest first. The columns are the
        // timestamp, then steps, distance, calories and active minutes.
        String query =
                "select"
                        + " timestamp, total(steps),total(distanceWalked),total(calories),total(activeMins)"
                        + " from " + cupboard().getTable(FitnessHistory.class)
                        + " where timestamp between ? and ?"
                        + " group by timestamp order by timestamp DESC";

        if (debug)
            Logger.e(query);
        return db.rawQuery(query, new String[]{startTimestamp + "", endTimestamp + ""});
    }


    /**
     * gets daily totals for all history
     */
    public Cursor queryAllDailyTotals() {

        // Same columns as queryDailyTotalsBetween, but over the whole table and oldest first.
        String query = "select timestamp, total(steps),total(distanceWalked),total(calories),total(activeMins)" +
                " from " + cupboard().getTable(FitnessHistory.class) +
                " group by timestamp order by timestamp";
        if (debug)
            Logger.e(query);
        return db.rawQuery(query, new String[]{});
    }


    public long getLatestTimestamp() {
        // Picks the row with the highest _id, which is not necessarily the largest timestamp;
        // getEarliestTimestamp orders by the timestamp itself.
        String query = "select timestamp from " + cupboard().getTable(FitnessHistory.class)
                + " ORDER BY _id DESC LIMIT 1;";

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                long result = cursor.getLong(0);
                cursor.close();
                return result;
            } else
                cursor.close();
        }
        return 0;
    }

    public long getEarliestTimestamp() {
        // Orders by the timestamp value and returns 0 when the table is empty.
        String query = "select timestamp from " + cupboard().getTable(FitnessHistory.class)
                + " ORDER BY timestamp ASC LIMIT 1;";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                long result = cursor.getLong(0);
                cursor.close();
                return result;
            } else
                cursor.close();
        }
        return 0;
    }


    public void clearAll() {
        // Removes every row, outside any transaction; a null where clause matches all rows.
        db.delete(cupboard().getTable(type), null, null);
    }
}
