/*
 * Keeps a table of pending fitness time slots. Each slot holds a timestamp rounded up to a
 * 15-minute boundary in GMT, plus the wall-clock time it was queued. insertOutstanding creates a
 * slot only when hasDetail finds none with the same rounded time. Callers then read the slots
 * oldest first with getAll and remove them one at a time or by age.
 */
package com.tallavik.android.nabu.base.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallavik.android.nabu.base.db.models.OutstandingFitnessDetail;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class OutstandingFitnessDao {
    static volatile OutstandingFitnessDao instance;
    SQLiteDatabase db;

    Class<OutstandingFitnessDetail> type;

    private OutstandingFitnessDao(Context context) {
        db = ServerDataHelper.getInstance(context).getReadableDatabase();
        type = OutstandingFitnessDetail.class;
    }

    public static OutstandingFitnessDao getInstance(Context mContext) {
        if (instance == null) {
            synchronized (OutstandingFitnessDao.class) {
                if (instance == null) {
                    instance = new OutstandingFitnessDao(mContext);
                }
            }
        }
        return instance;
    }

    /**
     * The rounding always moves forward, even from an exact boundary: 10:07:42.5 becomes
     * 10:15:00.000 and 10:30 becomes 10:45. Minute 50 gives 60, which the lenient Calendar rolls
     * into the next hour at :00.
     */
    public void insertOutstanding(long timestamp) {

        //round each one UP to the nearest 15 min interval... but dont create duplicate dates
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.setTimeInMillis(timestamp);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        int minute = date.get(Calendar.MINUTE);
        minute = (minute / 15 + 1) * 15;
        date.set(Calendar.MINUTE, minute);

        // Because rounding comes first, all timestamps inside one quarter hour map to the same
        // slot, so this check keeps one row per slot.
        if (!hasDetail(date.getTimeInMillis())) {
            OutstandingFitnessDetail details = new OutstandingFitnessDetail();
            details.timeStamp = date.getTimeInMillis();
            details.timeCreated = System.currentTimeMillis();

            db.beginTransaction();
            cupboard().withDatabase(db).put(details);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public boolean hasDetail(long timestamp) {
        String query = "select timeStamp from " + cupboard().getTable(OutstandingFitnessDetail.class)
                + " where timeStamp = ?;";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(timestamp)});
        // Returns true only when a row exists whose timeStamp equals the argument.
        if (cursor != null && cursor.moveToFirst() && cursor.getFloat(0) == timestamp) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public List<OutstandingFitnessDetail> getAll() {
        List<OutstandingFitnessDetail> nullList = null;
        try {
            // Returns the slots in ascending timeStamp order. Any failure is printed and null is
            // returned instead of a list.
            return cupboard().withDatabase(db).query(type).orderBy("timeStamp").list();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return nullList;
    }

    public void deleteDetail(long timeStamp) {
        try {
            String[] timePeriod = {String.valueOf(timeStamp)};
            db.delete(cupboard().getTable(OutstandingFitnessDetail.class), "timeStamp = ?", timePeriod);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteOlderThan(long timeStamp) {
        try {
            String[] timePeriod = {String.valueOf(timeStamp)};
            // Deletes only slots strictly older than the argument; a slot exactly at timeStamp is
            // kept.
            db.delete(cupboard().getTable(OutstandingFitnessDetail.class), "timeStamp < ?", timePeriod);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
