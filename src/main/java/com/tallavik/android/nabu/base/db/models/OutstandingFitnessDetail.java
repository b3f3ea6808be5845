package com.tallavik.android.nabu.base.db.models;

/**
 * One 15-minute slot (timeStamp, in milliseconds) whose fitness data is still to be processed,
 * with the time the row was created.
 */
public class OutstandingFitnessDetail {
    public Long _id;
    public long timeStamp;
    public long timeCreated;

    public OutstandingFitnessDetail() {
    }

    @Override
    public String toString() {
        return "OutstandingFitnessDetail{" +
                "timeStamp=" + timeStamp +
                ", timeCreated=" + timeCreated +
                '}';
    }
}
