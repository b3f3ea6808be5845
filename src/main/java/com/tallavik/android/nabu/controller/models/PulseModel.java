/*
 * JSON record of one band sighting: band id, signal strength and a time stamp. Two sightings of
 * the same band at different times or strengths compare equal and hash alike.
 */
package com.tallavik.android.nabu.controller.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * <p>
 * Identified by band id only; rssi and time stamp are ignored in equality.
 * </p>
 *
 */
public class PulseModel {

    @JsonProperty("band_id")
    public String bandId = "";

    @JsonProperty("rssi")
    public int rssi = 0;

    @JsonProperty("time_stamp")
    public long timeStamp = 0;

    public PulseModel() {
    }

    /**
     * bandId may be passed as null; equals and hashCode treat it like an empty id.
     */
    public PulseModel(String bandId, int rssi, long timeStamp) {
        super();
        this.bandId = bandId;
        this.rssi = rssi;
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "PulseModel [band_id=" + bandId + ", rssi=" + rssi
                + ", timeStamp=" + timeStamp + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds each char upper then lower, like equalsIgnoreCase, so "Ab" gives idHash 31*97+98 =
        // 3105 and result 31+3105 = 3136; null or "" gives 31.
        int idHash = 0;
        if (bandId != null) {
            for (int i = 0; i < bandId.length(); i++) {
                idHash = prime * idHash + Character.toLowerCase(Character.toUpperCase(bandId.charAt(i)));
            }
        }
        result = prime * result + idHash;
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
        PulseModel other = (PulseModel) obj;
        // Empty and null ids equal each other and nothing else.
        if (TextUtils.isEmpty(bandId)) {
            if (!TextUtils.isEmpty(other.bandId))
                return false;
        } else if (!bandId.equalsIgnoreCase(other.bandId))
            return false;
        return true;
    }
}
