/*
 * Stores per-day sleep summaries with good, bad and awake totals and an awake count. Both write
 * paths delete the rows whose timestamp falls in the span the batch covers, then insert the new
 * rows in one transaction, so resending data replaces those days. queryDailyTotals sums the stored
 * values for each distinct timestamp.
 */
package com.tallavik.android.nabu.base.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallavik.android.nabu.base.db.models.NabuSleepHistory;
import com.tallavik.android.nabu.base.db.models.SleepHistory;
import com.tallavik.android.nabu.base.util.DateConverter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import nl.qbusict.cupboard.DatabaseCompartment;

public class SleepHistoryDao{
    static volatile SleepHistoryDao instance;
    SQLiteDatabase db;

    Class<SleepHistory> type;

    private SleepHistoryDao(Context context) {
        db = ServerDataHelper.getInstance(context).getReadableDatabase();
        type = SleepHistory.class;
    }

    public static SleepHistoryDao getInstance(Context mContext) {
        if (instance == null) {
            synchronized (SleepHistoryDao.class) {
                if (instance == null) {
                    instance = new SleepHistoryDao(mContext);
                }
            }
        }
        return instance;
    }

    public void putHistories(NabuSleepHistory[] histories){
        if(histories == null || histories.length == 0)
            return;

        // Sorts the caller's array in place by ascending startDate, so element 0 gives the lower
        // bound of the delete and the last element the upper bound.
        Arrays.sort(histories, new NabuSleepHistoryComparator());

        db.beginTransaction();

        // The lower bound is the earliest startDate truncated to its day, and the upper bound is
        // the end of the latest one's day.
        String[] timePeriod = new String[]{
                DateConverter.truncateToDay(histories[0].startDate) + "",
                DateConverter.endOfDay(DateConverter.truncateToDay(histories[histories.length-1].startDate)) + ""
        };
        db.delete(cupboard().getTable(SleepHistory.class), "timestamp between ? and ?", timePeriod);

        DatabaseCompartment dao = cupboard().withDatabase(db);

        for(NabuSleepHistory sh : histories){
            SleepHistory history = new SleepHistory(sh);
            dao.put(history);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A raw Comparator: any element that is not a NabuSleepHistory fails with ClassCastException
     * in compare.
     */
    class NabuSleepHistoryComparator implements Comparator{
        @Override
        public int compare(Object o, Object o2) {
           return compareStartDates((NabuSleepHistory) o, (NabuSleepHistory) o2);
        }

        public int compareStartDates(NabuSleepHistory a, NabuSleepHistory b){
            // Long.compareTo gives ascending order. Equal dates keep their relative order because
            // Arrays.sort on objects is stable.
            return Long.valueOf(a.startDate).compareTo(Long.valueOf(b.startDate));
        }
    }

    public void putHistoryList(List<SleepHistory> histories){
        if(histories == null || histories.size() == 0)
            return;

        db.beginTransaction();

        // The lower bound comes from the last element and the upper bound from the end of the
        // first element's day, so the list is expected newest first. Given oldest first, the
        // bounds are reversed and BETWEEN matches nothing, so no rows are deleted.
        String[] timePeriod = new String[]{
                histories.get(histories.size()-1).timestamp + "",
                DateConverter.endOfDay(histories.get(0).timestamp) + ""
        };
        db.delete(cupboard().getTable(SleepHistory.class),  "timestamp between ? and ?", timePeriod);

        DatabaseCompartment dao = cupboard().withDatabase(db);

        for(SleepHistory h : histories){
            dao.put(h);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    public long getLatestTimestamp(){
        // Picks the highest _id, not the largest timestamp. Returns 0 when the table is empty, and
        // the cursor is closed in the finally block.
        String query = "select timestamp from "  + cupboard().getTable(SleepHistory.class)
                + " ORDER BY _id DESC LIMIT 1;";

        Cursor cursor = db.rawQuery(query,null);
        try {
            if(cursor != null && cursor.moveToNext())
                return cursor.getLong(0);
            else
                return 0;
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

    public Cursor queryDailyTotals(){
        // Returns one row per distinct timestamp, oldest first: the timestamp, then sums of good,
        // bad, awake and awakeCount. The caller must close the cursor.
        String query = "select timestamp, total(good), total(bad),total(awake),total(awakeCount) FROM "
                + cupboard().getTable(SleepHistory.class) + " group by timestamp order by timestamp";

        return db.rawQuery(query,new String[]{});
    }

    public void deleteByTimestamp(long timestamp) {
        String[] timePeriod = {String.valueOf(timestamp)};
        // Deletes every row with exactly this timestamp, outside any transaction.
        db.delete(cupboard().getTable(SleepHistory.class), "timestamp = ?", timePeriod);
    }
}
