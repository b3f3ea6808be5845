/*
 * Carries one sleep span, a start time, an end time and a data string, which Jackson binds to the
 * JSON keys start_time, end_time and data. Equality and hashing both cover all three fields, so a
 * record can serve as a set member or map key as long as it is not changed.
 */
package com.tallavik.android.nabu.base.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SleepRecord {
    @JsonProperty("start_time")
    public long startTime = 0;

    @JsonProperty("end_time")
    public long endTime = 0;

    @JsonProperty("data")
    public String data = "";

    public SleepRecord() {

    }

    public SleepRecord(long startTime, long endTime, String data) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.data = data;
    }

    @Override
    public String toString() {
        return "MisoSleep{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", data='" + data + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof SleepRecord) {
            SleepRecord that = (SleepRecord) o;
            return startTime == that.startTime &&
                    endTime == that.endTime &&
                    !(data != null ? !data.equals(that.data) : that.data != null);

        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }
}
