package com.tallavik.android.nabu.base.db.models;

/**
 * Fitness totals for one record or one day: steps, calories, distance walked and active minutes.
 * Filled from server data (NabuFitness, NabuFitnessHistory) and from band packets.
 */
public class NabuFitnessDetails {
    public int steps = 0;
    public int calories = 0;
    public int distanceWalked = 0;
    public int activeMinutes = 0;

    public NabuFitnessDetails() {
    }

    @Override
    public String toString() {
        return "NabuFitnessDetails{" +
                "steps=" + steps +
                ", calories=" + calories +
                ", distanceWalked=" + distanceWalked +
                ", activeMinutes=" + activeMinutes +
                '}';
    }
}
