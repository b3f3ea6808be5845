/*
 * Holds one daily fitness total for a band, filled from a parsed server history record. Two
 * entries are equal when their timestamp and bandId match.
 */
package com.tallavik.android.nabu.base.db.models;

import com.tallavik.android.nabu.base.util.DateConverter;

public class FitnessHistory {
    public Long _id;
    public long timestamp;
    public int steps = 0;
    public int calories = 0;
    public int activeMins = 0;
    public int distanceWalked = 0;
    public long recordDate;
    public String bandId = "";

    public FitnessHistory(long _id) {
        this._id = _id;
    }

    public FitnessHistory() {
    }

    /**
     * Keeps the start date twice: raw in recordDate, and converted by DateConverter.toMillis in
     * timestamp, which equals compares. activeMinutes arrives already divided by 60 by
     * NabuFitnessHistory.
     */
    public FitnessHistory(NabuFitnessHistory nabuFitnessHistory) {
        this.timestamp = DateConverter.toMillis(nabuFitnessHistory.startDate);
        this.steps = nabuFitnessHistory.fitness.steps;
        this.calories = nabuFitnessHistory.fitness.calories;
        this.distanceWalked = nabuFitnessHistory.fitness.distanceWalked;
        this.recordDate = nabuFitnessHistory.startDate;
        this.bandId = nabuFitnessHistory.bandId;
        this.activeMins = nabuFitnessHistory.fitness.activeMinutes;
    }

    @Override
    public String toString() {
        return steps + ", " + calories + ", " + distanceWalked + ", " + activeMins;
    }

    /**
     * Calls bandId.equals on this object, so bandId must not be null; the field starts as an empty
     * string.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof FitnessHistory) {
            return timestamp == ((FitnessHistory) o).timestamp && bandId.equals(((FitnessHistory) o).bandId);
        }
        return false;
    }
}
