/*
 * Keeps one MergeFitnessDetails row per recordTimeStamp in nabu_data.db, holding the largest value
 * seen for each of steps, calories, distance and activeMins. mergeMax reads the existing row
 * through findByTimeStamp and writes only when some incoming value is higher. When it writes, it
 * fills in the remaining metrics from the stored row.
 */
package com.tallavik.android.nabu.base.db.nabudata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.MergeFitnessDetails;

public class MergeFitnessDao {

    static volatile MergeFitnessDao instance;
    SQLiteDatabase db;
    Class<MergeFitnessDetails> entityClass;

    private MergeFitnessDao(Context context) {
        db = NabuDataHelper.getInstance(context).getReadableDatabase();
        entityClass = MergeFitnessDetails.class;
    }

    public static MergeFitnessDao getInstance(Context context) {
        if (instance == null) {
            synchronized (MergeFitnessDao.class) {
                if (instance == null) {
                    instance = new MergeFitnessDao(context);
                }
            }
        }
        return instance;
    }

    public Fitness findByTimeStamp(long timeStamp) {
        Fitness fitness = null;
        try {
            // Queries MergeFitnessDetails but returns the result typed as Fitness, which compiles
            // only because MergeFitnessDetails is a Fitness. The argument is divided by 1000
            // before matching.
            fitness = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(entityClass)
                    .withSelection("recordTimeStamp=?", String.valueOf(timeStamp /1000))
                    .get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fitness;
    }

    public long mergeMax(MergeFitnessDetails fitness)
    {
        long id = -1;
        try {
            // Multiplying by 1000 cancels the division in findByTimeStamp, so the lookup uses the
            // stored timestamp unchanged. The cast holds because the query returns
            // MergeFitnessDetails.
            MergeFitnessDetails existingFitness = (MergeFitnessDetails) findByTimeStamp(fitness.recordTimeStamp * 1000);

            boolean write = true;
            if (existingFitness != null)
            {
                write = false;

                // Any one metric above its stored value is enough to trigger a write.
                if (fitness.steps > existingFitness.steps ||
                        fitness.calories > existingFitness.calories ||
                        fitness.distance > existingFitness.distance ||
                        fitness.activeMins > existingFitness.activeMins)
                    write = true;


                if (write) {
                    fitness._id = existingFitness._id;

                    // Each metric takes the larger of the two values. For stored steps 500 and
                    // calories 40 against incoming steps 400 and calories 50, the row becomes
                    // steps 500 and calories 50.
                    if (fitness.steps < existingFitness.steps)
                        fitness.steps = existingFitness.steps;
                    if (fitness.calories < existingFitness.calories)
                        fitness.calories = existingFitness.calories;
                    if (fitness.distance < existingFitness.distance)
                        fitness.distance = existingFitness.distance;
                    if (fitness.activeMins < existingFitness.activeMins)
                        fitness.activeMins = existingFitness.activeMins;
                }
            }


            // Returns the put id, or -1 when the stored row already matched or exceeded every
            // metric or an exception was caught.
            if (write)
                id = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).put(fitness);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }
}
