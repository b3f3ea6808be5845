/*
 * Holds a pair of band ids mapped to band_id_1 and band_id_2 in JSON. Pairs compare
 * case-insensitively, position by position, so (A, B) does not equal (B, A); null and empty ids
 * count as the same value in both equals and hashCode.
 */
package com.tallavik.android.nabu.controller.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BandIdPair {

    @JsonProperty("band_id_1")
    public String bandId1 = "";

    @JsonProperty("band_id_2")
    public String bandId2 = "";

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ignoreCaseHash(bandId1);
        result = prime * result + ignoreCaseHash(bandId2);
        return result;
    }

    /**
     * Folds each char through upper then lower case, as equalsIgnoreCase does, and combines them
     * like String.hashCode, so "AB" and "ab" both give 31*97+98 = 3105; null and "" both give 0.
     */
    private static int ignoreCaseHash(String s) {
        if (s == null)
            return 0;
        int h = 0;
        for (int i = 0; i < s.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BandIdPair other = (BandIdPair) obj;
        if (TextUtils.isEmpty(bandId1)) {
            if (!TextUtils.isEmpty(other.bandId1))
                return false;
        } else if (!bandId1.equalsIgnoreCase(other.bandId1))
            return false;

        if (TextUtils.isEmpty(bandId2)) {
            if (!TextUtils.isEmpty(other.bandId2))
                return false;
        } else if (!bandId2.equalsIgnoreCase(other.bandId2))
            return false;

        return true;
    }
}
