/*
 * Reads and writes Fitness rows in server.db through one shared database handle taken from
 * ServerDataHelper. The write methods do one of three things inside a transaction: merge a batch
 * of device records keyed by start time, replace every row inside a time range, or replace one
 * row. The read methods return open cursors of summed or per-timestamp values for a time window, a
 * single row by timestamp, or the timestamp of the most recently inserted row.
 */
package com.tallavik.android.nabu.base.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.NabuFitness;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerFitnessDao {
    static volatile ServerFitnessDao instance;
    SQLiteDatabase db;
    Class<Fitness> entityClass;

    private ServerFitnessDao(Context context) {
        // getReadableDatabase normally returns the writable database, which is why the write
        // methods below can use this handle.
        db = ServerDataHelper.getInstance(context).getReadableDatabase();
        entityClass = Fitness.class;
    }

    public static ServerFitnessDao getInstance(Context context) {
        if (instance == null) {
            synchronized (ServerFitnessDao.class) {
                if (instance == null) {
                    instance = new ServerFitnessDao(context);
                }
            }
        }
        return instance;
    }

    public void saveBatch(NabuFitness[] fitnesses) {
        if (fitnesses.length >= 1) {
            // Sorts the caller's array in place, oldest start time first. Rows are therefore
            // inserted in time order and the newest record of the batch gets the highest _id,
            // which is what findLatestTimeStamp reads.
            Arrays.sort(fitnesses, new Comparator() {
                @Override
                public int compare(Object obj, Object obj1) {
                    return compareStartTime((NabuFitness) obj, (NabuFitness) obj1);
                }

                public int compareStartTime(NabuFitness nabufitness, NabuFitness nabufitness1) {
                    return (int) (nabufitness.startTime - nabufitness1.startTime);
                }
            });

            db.beginTransaction();
            nl.qbusict.cupboard.DatabaseCompartment compartment = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db);
            for (NabuFitness nabuFitness : fitnesses) {
                // This holds the incoming combined score: steps, distance walked, calories
                // and active minutes, for example 1000+800+50+20 = 1870.
                int incomingScore = nabuFitness.fitness.steps + nabuFitness.fitness.distanceWalked + nabuFitness.fitness.calories + nabuFitness.fitness.activeMinutes;
                // The stored recordTimeStamp is startTime multiplied by 1000, so this lookup and
                // the delete below use the same scaled key.
                Fitness fitness = findByTimeStamp(nabuFitness.startTime * 1000L);
                if (fitness != null) {
                    int storedStepsDistanceCalories = fitness.steps + fitness.distance + fitness.calories;
                    // The stored row is kept when its total is at least the incoming one. For
                    // example, stored 1870 against incoming 1870 is skipped, while incoming 1900
                    // deletes the old row and inserts the new one.
                    if (fitness.activeMins + storedStepsDistanceCalories >= incomingScore) {

                        continue;
                    } else {
                        String[] tmp = {String.valueOf(nabuFitness.startTime * 1000L)};
                        db.delete(nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class), "recordTimeStamp = ?", tmp);
                    }
                }

                // Reached both when no row existed and after the delete above, so this method
                // leaves at most one row per timestamp.
                compartment.put(new Fitness(nabuFitness));
            }



            // Without setTransactionSuccessful, endTransaction would roll back every put and
            // delete in the batch.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public void replaceRange(List<Fitness> fitnesses) {
        if (fitnesses.size() >= 1) {

            // Sorting the caller's list in place puts the smallest timestamp first and the largest
            // last, giving the bounds for the delete.
            Collections.sort(fitnesses, new Comparator() {
                @Override
                public int compare(Object obj, Object obj1) {
                    return compareRecordTime((Fitness) obj, (Fitness) obj1);
                }

                public int compareRecordTime(Fitness fitness, Fitness fitness1) {
                    return fitness.recordTimeStamp < fitness1.recordTimeStamp ? -1 : (fitness.recordTimeStamp == fitness1.recordTimeStamp ? 0 : 1);
                }
            });

            db.beginTransaction();
            String[] tmp = {String.valueOf(fitnesses.get(0).recordTimeStamp), String.valueOf(fitnesses.get(fitnesses.size() - 1).recordTimeStamp)};
            // between is inclusive and removes every stored row in the span, including timestamps
            // absent from the list. For list stamps 300, 100 and 200, all rows from 100 to 300 are
            // deleted before the three are written.
            db.delete(nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class), "recordTimeStamp between ? and ?", tmp);
            nl.qbusict.cupboard.DatabaseCompartment compartment = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db);
            for (Fitness fitness : fitnesses) {
                compartment.put(fitness);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public void replace(Fitness fitness) {
        if (fitness != null) {
            // The delete and the put share one transaction, so they commit or roll back together.
            db.beginTransaction();
            String[] tmp = {String.valueOf(fitness.recordTimeStamp)};
            db.delete(nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class), "recordTimeStamp = ?", tmp);
            nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).put(fitness);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public Cursor totalsBetween(long from, long to) {
        // total() yields 0.0 rather than NULL when no rows match, so the single result row always
        // holds numbers. The cursor is returned open for the caller to read and close.
        String sql="select total(steps),total(distance),total(calories), total(activeMins) from " +
                nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class) + " where recordTimeStamp " +
                "between ? and ? "+";";
        Cursor cursor = db.rawQuery(sql, new String[]{""+from,""+to});
        return cursor;
    }

    /**
     * Filters on the deviceId column. The caller must close the cursor.
     */
    public Cursor deviceTotalsBetween(String deviceId, long from, long to) {
        // Same sums as totalsBetween, further limited to one device's rows.
        String sql="select total(steps),total(distance),total(calories), total(activeMins) from " +
                nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class) + " where deviceId==? and recordTimeStamp " +
                "between ? and ? "+";";
        Cursor cursor = db.rawQuery(sql, new String[]{deviceId,""+from,""+to});
        return cursor;
    }

    public Cursor rowsBetween(long from, long to) {
        // GROUP BY collapses duplicate timestamps into one row each; for a duplicated stamp,
        // SQLite takes the column values from one of its rows. Rows come oldest first, and the
        // caller closes the cursor.
        String sql="select recordTimeStamp, steps, distance, calories, activeMins from " +
                nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class) + " where recordTimeStamp " +
                "between ? and ? GROUP BY recordTimeStamp  ORDER BY  recordTimeStamp;";
        Cursor cursor = db.rawQuery(sql, new String[]{""+from,""+to});
        return cursor;
    }

    public Fitness findByTimeStamp(long timeStamp)
    {
        Fitness fitness=null;
        try {
            fitness=nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(entityClass).withSelection("recordTimeStamp=?", String.valueOf(timeStamp))
                    .get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return fitness;
    }

    public long findLatestTimeStamp() {
        // Orders by _id, so this is the last row inserted, not necessarily the largest timestamp.
        String sql="select recordTimeStamp from " +
                nl.qbusict.cupboard.CupboardFactory.cupboard().getTable(Fitness.class) + " ORDER BY _id DESC LIMIT 1;";
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor!=null){
            if (cursor.moveToNext()){
                long timeStamp = cursor.getLong(0);
                cursor.close();
                return timeStamp;
            }
            else{
                // moveToNext failing means the table is empty; the cursor is still closed before
                // the method falls back to returning 0.
                try {
                    cursor.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }
}
