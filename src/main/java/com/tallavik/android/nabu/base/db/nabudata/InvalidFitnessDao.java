/*
 * Stores InvalidFitness rows in nabu_data.db, keyed by device id and recordTimeStamp, through one
 * shared handle from NabuDataHelper. upsert looks up the existing row for the pair and reuses its
 * _id so the put overwrites it. deleteByDeviceFrom drops a device's rows from a given time onward.
 */
package com.tallavik.android.nabu.base.db.nabudata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tallavik.android.nabu.base.db.models.InvalidFitness;

public class InvalidFitnessDao {

    static volatile InvalidFitnessDao instance;
    SQLiteDatabase db;
    Class<InvalidFitness> entityClass;

    private InvalidFitnessDao(Context context)
    {
        db= NabuDataHelper.getInstance(context).getReadableDatabase();
        entityClass= InvalidFitness.class;
    }

    public static InvalidFitnessDao getInstance(Context context)
    {
        if (instance==null)
        {
            synchronized (InvalidFitnessDao.class)
            {
                if (instance==null)
                {
                    instance=new InvalidFitnessDao(context);
                }
            }
        }

        return instance;
    }

    public InvalidFitness findByDeviceAndTimeStamp(String deviceId, long timeStamp)
    {
        InvalidFitness fitness=null;
        try {
            // get returns the first match, or null when none exists or the query throws.
            fitness=nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(entityClass).withSelection("deviceId=? and recordTimeStamp=?", deviceId, String.valueOf(timeStamp))
                    .get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return fitness;
    }

    public long upsert(InvalidFitness obj)  {
        long id = 0;
        try {
            InvalidFitness fitness = findByDeviceAndTimeStamp(obj.deviceId, obj.recordTimeStamp);
            // With the stored _id copied in, put replaces that row. Returns the written row's id,
            // or 0 on failure.
            if (fitness != null)
                obj._id = fitness._id;

            id = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).put(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    public int deleteByDeviceFrom(String deviceId, long timeStamp)
    {
        // The timestamp is compared as given, not divided by 1000, and the bound is inclusive.
        // Returns the number of rows deleted; exceptions are not caught here.
        int count = db.delete(nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(InvalidFitness.class), "deviceId=? and recordTimeStamp>=?", new String[]{deviceId, String.valueOf(timeStamp)});
        return count;
    }
}
