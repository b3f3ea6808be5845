/*
 * Stores individual sleep records, each with a start time, end time and band id, and answers range
 * queries over them. Batch writes first remove whole days spanned by the incoming records, while
 * single writes remove only the records that overlap the new one. Either way, stored records are
 * replaced rather than duplicated. Reads filter on endTime or on overlap and return lists ordered
 * by the timestamp column.
 */
package com.tallavik.android.nabu.base.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.models.NabuSleep;
import com.tallavik.android.nabu.base.db.models.NabuSleepHistory;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.util.DateConverter;

import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import nl.qbusict.cupboard.DatabaseCompartment;

public class SleepDetailsDao {
    /**
     * Set once under the class lock; volatile so other threads see it fully built.
     */
    static volatile SleepDetailsDao instance;
    SQLiteDatabase db;

    Class<SleepDetails> type;

    private SleepDetailsDao(Context context) {
        db = ServerDataHelper.getInstance(context).getReadableDatabase();
        type = SleepDetails.class;
    }

    public static SleepDetailsDao getInstance(Context mContext) {
        if (instance == null) {
            synchronized (SleepDetailsDao.class) {
                if (instance == null) {
                    instance = new SleepDetailsDao(mContext);
                }
            }
        }
        return instance;
    }

    public void putSleeps(NabuSleep[] nabuSleeps) {
        // The array must be non-empty, because element 0 is read unconditionally here and below.
        Logger.e(DateConverter.startOfDay(DateConverter.truncateToDay(nabuSleeps[0].endTime)) + "",
                DateConverter.endOfDay(DateConverter.truncateToDay(nabuSleeps[0].endTime)) + "");
        // The bounds are the start of the first record's end-day and the end of the last record's
        // end-day. The array is therefore expected in ascending endTime order for the span to
        // cover every record.
        String[] timePeriod = new String[]{
                DateConverter.startOfDay(DateConverter.truncateToDay(nabuSleeps[0].endTime)) + "",
                DateConverter.endOfDay(DateConverter.truncateToDay(nabuSleeps[nabuSleeps.length - 1].endTime)) + "",
        };
        db.delete(cupboard().getTable(SleepDetails.class), "endTime between ? and ?", timePeriod);
        DatabaseCompartment dao = cupboard().withDatabase(db);
        db.beginTransaction();
        for (NabuSleep sd : nabuSleeps) {
            Logger.e("sleep:" + sd.bandId + " ----- " + sd.endTime);
            SleepDetails sleep = new SleepDetails(sd);
            dao.put(sleep);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    public void putDetails(SleepDetails details) {
        if (details == null)
            return;
        Logger.e("Put sleep detail: " + details.toString());
        // Each bound pair is passed twice because the where clause tests startTime and endTime
        // separately against the same interval.
        String[] timePeriod = new String[]{
                details.startTime + "",
                details.endTime + "",
                details.startTime + "",
                details.endTime + "",
        };
        // Removes stored records that start or end within the new one. A stored record that begins
        // before the new interval and ends after it matches neither clause and stays.
        db.delete(cupboard().getTable(SleepDetails.class), "startTime between ? and ? OR endTime between ? and ?", timePeriod);

        DatabaseCompartment dao = cupboard().withDatabase(db);

        db.beginTransaction();
        dao.put(details);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deleteDetails(SleepDetails details) {
        String[] timePeriod = new String[]{
                details.startTime + "",
                details.endTime + ""
        };

        // Removes only a record whose start and end times both match.
        db.delete(cupboard().getTable(SleepDetails.class), "startTime = ? and endTime = ?", timePeriod);
    }

    /**
     * gets all the details for the day
     */
    public List<SleepDetails> getDetailsForHistory(NabuSleepHistory nabuSleepHistory) {
        String where = " bandId == ? and endTime between ? and ? ";
        String bandId = String.valueOf(nabuSleepHistory.bandId);
        // startDate is in seconds. The window runs for one day less 5 s from that point; for
        // example, 86,400 s gives 86,400,000 to 172,795,000 ms.
        String timestampStart = nabuSleepHistory.startDate * 1000L + "";
        String timestampEnd = (nabuSleepHistory.startDate * 1000L + DateUtils.DAY_IN_MILLIS - 5000) + "";
        // Sorting uses the timestamp column, which is a separate column from startTime and
        // endTime.
        return cupboard().withDatabase(db).query(SleepDetails.class).orderBy("timestamp").withSelection(where, bandId, timestampStart, timestampEnd).list();
    }

    public List<SleepDetails> getDetailsBetween(long startMillis, long endMillis) {
        // The filter applies to endTime only, inclusive at both ends, so a record that started
        // before startMillis but ended inside the range is included.
        String where = "endTime between ? and ? ";
        String timestampStart = startMillis + "";
        String timestampEnd = endMillis + "";
        return cupboard().withDatabase(db).query(SleepDetails.class).orderBy("timestamp").withSelection(where, timestampStart, timestampEnd).list();
    }

    public SleepDetails getLatestDetail() {
        // Returns the first row in descending timestamp order, which is the record with the
        // largest timestamp.
        return cupboard().withDatabase(db).query(SleepDetails.class).orderBy("timestamp desc").get();
    }

    /**
     * looks for mid day dates too
     */
    public List<SleepDetails> getDetailsOverlapping(long startMillis, long endMillis) {
        // Uses the same overlap rule as putDetails: a record matches when its start or its end
        // falls within the range.
        String where = "startTime between ? and ? OR endTime between ? and ?";
        String timestampStart = startMillis + "";
        String timestampEnd = endMillis + "";
        return cupboard().withDatabase(db).query(SleepDetails.class).orderBy("timestamp").withSelection(where, timestampStart, timestampEnd, timestampStart, timestampEnd).list();
    }


    public long getLatestTimestamp() {
        // Picks the highest _id rather than the largest timestamp. The finally block closes the
        // cursor on every path, and the method returns 0 when the table is empty.
        String query = "select timestamp from " + cupboard().getTable(SleepDetails.class)
                + " ORDER BY _id DESC LIMIT 1;";

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor != null && cursor.moveToNext())
                return cursor.getLong(0);
            else
                return 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

}
