package com.tallavik.android.nabu.base.db.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One sleep interval as the server returns it. start_time and end_time are in seconds; data holds
 * one digit per minute (0 good sleep, 1 bad sleep, 2 awake), as uploaded in SleepRecord.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NabuSleep {
    @JsonProperty("start_time")
    public long startTime = -1;

    @JsonProperty("end_time")
    public long endTime = -1;

    @JsonProperty("band_id")
    public String bandId = "";

    @JsonProperty("model")
    public String model = "";

    @JsonProperty("data")
    public String data = "";

    @Override
    public String toString() {
        return "NabuSleep [" + "bandId=" + bandId + ", model=" + model + ", startTime=" + startTime
                + ", endTime=" + endTime + ", data=" + data + ']';
    }
}
