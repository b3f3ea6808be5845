/*
 * Receives a daily history record from JSON through Jackson in the same shape as NabuFitness, with
 * record_date as the start date.
 */
package com.tallavik.android.nabu.base.db.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NabuFitnessHistory {
    @JsonProperty("record_date")
    public long startDate = -1;

    @JsonProperty("band_id")
    public String bandId = "";

    @JsonProperty("model")
    public String model = "";

    private int[] rawData;

    public NabuFitnessDetails fitness;

    @JsonProperty("data")
    protected void setRawData(int[] rawData) {
        this.rawData = rawData;
        fitness = getNabuData(rawData);
    }

    private NabuFitnessDetails getNabuData(int[] rawData) {
        if (rawData == null) {
            return null;
        }
        NabuFitnessDetails details = new NabuFitnessDetails();
        details.steps = rawData[0];
        // Unlike NabuFitness, active time is divided by 60 using integer division, so 150 becomes
        // 2. The other three entries are read unchanged, in the same order.
        details.activeMinutes = rawData[1] / 60;
        details.calories = rawData[2];
        details.distanceWalked = rawData[3];

        return details;
    }
}
