package com.tallavik.android.nabu.base.db.models;

import com.tallavik.android.nabu.base.util.DateConverter;

/**
 * Sleep totals of one day: minutes of good sleep, bad sleep and awake, and the number of wake-ups.
 * timestamp is the day start in milliseconds, recordDate the same day in seconds.
 */
public class SleepHistory {
    public Long _id;
    public long timestamp;
    public long recordDate;
    public int good = 0;
    public int bad = 0;
    public int awake = 0;
    public int awakeCount = 0;

    public SleepHistory() {
    }

    public SleepHistory(NabuSleepHistory nabuSleepHistory) {
        this.timestamp = DateConverter.toMillis(nabuSleepHistory.startDate);
        this.recordDate = nabuSleepHistory.startDate;
        this.good = nabuSleepHistory.goodSleep;
        this.bad = nabuSleepHistory.badSleep;
        this.awake = nabuSleepHistory.awake;
        this.awakeCount = nabuSleepHistory.awakeCount;
    }

    @Override
    public String toString() {
        return good + ", " + bad + ", " + awake + ", " + awakeCount;
    }
}
