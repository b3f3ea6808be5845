/*
 * JSON record of one scan: a timestamp plus the band ids, ranges and GPS coordinates seen.
 * Identity rests on the timestamp alone, compared case-insensitively, so two lists with the same
 * timestamp but different contents are equal.
 */
package com.tallavik.android.nabu.controller.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Locale;

/**
 * Null arrays are left out of the JSON; timeStamp starts as "", so it is written unless someone
 * sets it to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PulseList {

    @JsonProperty("timestamp")
    public String timeStamp = "";

    @JsonProperty("band_id_list")
    public String[] bandIdList;

    @JsonProperty("range")
    public Integer[] range;

    @JsonProperty("gps_coordinates")
    public double[] gpsCoordinates;

    @Override
    public String toString() {
        return "PulseListModel [timeStamp=" + timeStamp + ", bandIdList=" + Arrays.toString(bandIdList) + ", range="
                + Arrays.toString(range) + ", gpsCoordinates=" + Arrays.toString(gpsCoordinates) + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Lower-casing with Locale.ROOT keeps the hash independent of the device locale; null and
        // "" both contribute 0, giving 31.
        result = prime * result + (TextUtils.isEmpty(timeStamp) ? 0 : timeStamp.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PulseList other = (PulseList) obj;
        if (TextUtils.isEmpty(timeStamp)) {
            if (!TextUtils.isEmpty(other.timeStamp))
                return false;
        } else if (!timeStamp.equalsIgnoreCase(other.timeStamp))
            return false;
        return true;
    }

}
