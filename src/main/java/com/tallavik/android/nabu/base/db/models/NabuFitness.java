/*
 * Receives one fitness record from JSON through Jackson. record_time, band_id and model map to
 * fields, and the data array is split into a NabuFitnessDetails object as soon as it is set.
 */
package com.tallavik.android.nabu.base.db.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NabuFitness {
    @JsonProperty("record_time")
    public long startTime = -1;

    @JsonProperty("band_id")
    public String bandId = "";

    @JsonProperty("model")
    public String model = "";

    private int[] rawData;

    public NabuFitnessDetails fitness;

    @Override
    public String toString() {
        return "NabuFitness [" + "bandId=" + bandId + ", model=" + model + ", fitness="
                + fitness + ']';
    }

    /**
     * Jackson calls this for the data key, so fitness is filled during parsing. A null array
     * leaves fitness null.
     */
    @JsonProperty("data")
    protected void setRawData(int[] rawData) {
        this.rawData = rawData;
        fitness = getNabuData(rawData);
    }

    /**
     * Reads positions 0 to 3 as steps, active minutes, calories and distance, without conversion.
     * An array shorter than four throws ArrayIndexOutOfBoundsException.
     */
    private NabuFitnessDetails getNabuData(int[] rawData) {
        if (rawData == null) {
            return null;
        }
        NabuFitnessDetails details = new NabuFitnessDetails();
        details.steps = rawData[0];
        details.activeMinutes = rawData[1];
        details.calories = rawData[2];
        details.distanceWalked = rawData[3];

        return details;
    }
}
