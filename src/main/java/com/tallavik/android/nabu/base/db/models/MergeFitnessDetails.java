package com.tallavik.android.nabu.base.db.models;

/**
 * Fitness record in its own table (nabu_data.db), where records of the same time are merged by
 * MergeFitnessDao. It has the columns of Fitness; recordTimeStamp is in seconds.
 */
public class MergeFitnessDetails extends Fitness {

    public MergeFitnessDetails() {
    }

    /**
     * Copies the measured fields, time and device of a Fitness record. _id is left unset, so the
     * copy is a new row.
     */
    public static MergeFitnessDetails getFitness(Fitness fitness) {
        MergeFitnessDetails details = new MergeFitnessDetails();
        details.address = fitness.address;
        details.deviceId = fitness.deviceId;
        details.steps = fitness.steps;
        details.distance = fitness.distance;
        details.calories = fitness.calories;
        details.activeMins = fitness.activeMins;
        details.recordTimeStamp = fitness.recordTimeStamp;
        details.timeCreated = fitness.timeCreated;

        return details;
    }
}
