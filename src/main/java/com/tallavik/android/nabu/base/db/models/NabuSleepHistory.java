package com.tallavik.android.nabu.base.db.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One day of sleep totals as the server returns it. record_date is the day start in seconds;
 * data holds the minutes of good sleep, bad sleep and awake, then the number of wake-ups.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NabuSleepHistory {
    @JsonProperty("record_date")
    public long startDate = -1;

    @JsonProperty("band_id")
    public String bandId = "";

    @JsonProperty("model")
    public String model = "";

    private int[] rawData;

    public int goodSleep = 0;
    public int badSleep = 0;
    public int awake = 0;
    public int awakeCount = 0;

    /**
     * Jackson sets this from "data": good sleep, bad sleep, awake and, when present, the wake-up
     * count.
     */
    @JsonProperty("data")
    protected void setRawData(int[] rawData) {
        this.rawData = rawData;
        if (rawData == null) {
            return;
        }
        goodSleep = rawData[0];
        badSleep = rawData[1];
        awake = rawData[2];
        if (rawData.length > 3)
            awakeCount = rawData[3];
    }

    @Override
    public String toString() {
        return "NabuSleepHistory [" + "bandId=" + bandId + ", startDate=" + startDate + ", good="
                + goodSleep + ", bad=" + badSleep + ", awake=" + awake + ']';
    }
}
