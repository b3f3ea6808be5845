/*
 * Reads and writes device Fitness rows in nabu_data.db through one shared handle taken from
 * NabuDataHelper. Rows are keyed by device id and recordTimeStamp, and upsert reuses an existing
 * row's _id so each device and time pair keeps one row. The range methods take timestamps 1000
 * times finer than the stored values and divide them before querying. Most methods print failures
 * and return null or 0 instead of throwing.
 */
package com.tallavik.android.nabu.base.db.nabudata;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallavik.android.nabu.base.db.models.Fitness;

import java.util.List;

public class FitnessDao {

    static volatile FitnessDao instance;
    SQLiteDatabase db;
    Class<Fitness> entityClass;

    private FitnessDao(Context context) {
        db = NabuDataHelper.getInstance(context).getReadableDatabase();
        entityClass = Fitness.class;
    }

    public static FitnessDao getInstance(Context context) {
        if (instance == null) {
            synchronized (FitnessDao.class) {
                if (instance == null) {
                    instance = new FitnessDao(context);
                }
            }
        }
        return instance;
    }

    public List<Fitness> listByDevice(String deviceId, String order) {
        List<Fitness> list = null;
        try {
            // order is appended as given after the column, so for example "desc" gives newest
            // first. Returns null if the query fails.
            list = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(entityClass).withSelection("deviceId=?", deviceId)
                    .orderBy("recordTimeStamp " + order)
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public Fitness findByTimeStamp(long timeStamp) {
        Fitness fitness = null;
        try {
            // Matches on timestamp alone, across all devices; get returns the first match or null.
            fitness = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(entityClass).withSelection("recordTimeStamp=?", String.valueOf(timeStamp))
                    .get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fitness;
    }

    public Fitness findByDeviceAndTimeStamp(String deviceId, long timeStamp) {
        Fitness fitness = null;
        try {
            fitness = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(entityClass).withSelection("deviceId=? and recordTimeStamp=?", deviceId, String.valueOf(timeStamp))
                    .get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fitness;
    }

    public void deleteBefore(long timeStamp)
    {
        try
        {
            // Integer division scales the argument down, so 5999 deletes rows with recordTimeStamp
            // below 5.
            long now = timeStamp/1000;
            db.delete(nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class), "recordTimeStamp<?", new String[]{String.valueOf(now)});
        } catch (SQLException e)
        {
            e.printStackTrace();
        }

    }

    public long upsert(Fitness obj) {
        long id = 0;
        try {
            Fitness fitness = findByDeviceAndTimeStamp(obj.deviceId, obj.recordTimeStamp);
            // Copying the stored _id makes put overwrite that row instead of inserting a duplicate
            // for the same device and time.
            if (fitness != null)
                obj._id = fitness._id;

            id = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).put(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    public Fitness aggregateBetween(long from, long to)
    {
        // Half-open window: from is included and to is not, and both are divided by 1000. sum()
        // over no rows gives NULL, but an aggregate query still returns one row.
        Cursor cursor=db.rawQuery("select sum(steps), sum(distance), sum(calories), sum(activeMins) from Fitness where recordTimeStamp >= ? and recordTimeStamp < ?", new String[]{Long.toString(from/1000), Long.toString(to/1000)});
        if (cursor!=null) {
            if (cursor.moveToNext()) {
                Fitness fitness = new Fitness();
                // recordTimeStamp keeps the caller's undivided from value, not the stored scale.
                fitness.recordTimeStamp = from;
                fitness.steps = cursor.getInt(0);
                fitness.distance = cursor.getInt(1);
                fitness.calories = cursor.getInt(2);
                fitness.activeMins = cursor.getInt(3);

                cursor.close();
                return fitness;
            }
            else
            {
                try {
                    cursor.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public int countBetween(long from, long to)
    {
        int count = 0;

        try {
            // Inclusive at both ends, unlike aggregateBetween. The whole list is loaded only to
            // take its size, and only SQLException is caught.
            List<Fitness> list = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(entityClass).withSelection("recordTimeStamp between ? and ?", String.valueOf(from/1000), String.valueOf(to/1000))
                    .orderBy("recordTimeStamp")
                    .list();
            if (list!=null)
                count=list.size();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }
}
