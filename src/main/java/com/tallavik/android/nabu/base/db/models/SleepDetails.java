/*
 * Holds one sleep interval in local form and converts between the server's digit string and the
 * bracketed, comma-separated rawData text. The server constructor turns seconds into milliseconds
 * and rebuilds rawData; the other constructors take milliseconds as given. getData parses rawData
 * back into integers.
 */
package com.tallavik.android.nabu.base.db.models;

import android.text.TextUtils;

import com.tallavik.android.nabu.base.util.DateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * One sleep interval. Times are in milliseconds; rawData holds one state per minute written as
 * "[0,1,2]" (0 good sleep, 1 bad sleep, 2 awake).
 */
public class SleepDetails {
    public Long _id;
    public long timestamp;
    public long startTime;
    public long endTime;
    public String bandId;
    public String rawData = "";

    public SleepDetails() {
    }

    /**
     * From a server record, whose times are in seconds and whose data is a plain digit string.
     */
    public SleepDetails(NabuSleep nabuSleep) {
        this.startTime = DateConverter.toMillis(nabuSleep.startTime);
        this.endTime = DateConverter.toMillis(nabuSleep.endTime);
        this.timestamp = this.startTime;
        this.bandId = nabuSleep.bandId;
        // Brackets and commas are dropped first, so both 012 and [0,1,2] give the digits 0, 1, 2;
        // any other non-digit is skipped in the loop.
        String digits = nabuSleep.data == null ? "" : nabuSleep.data.replace("[", "").replace("]", "").replace(",", "");
        List<Integer> data = new ArrayList<>(digits.length());
        for (int i = 0; i < digits.length(); i++) {
            if (Character.isDigit(digits.charAt(i)))
                data.add(Character.digit(digits.charAt(i), 10));
        }
        this.rawData = toRawData(data);
    }

    /**
     * rawData is stored as given, so it must already be in the bracketed form that getData parses.
     */
    public SleepDetails(long startTime, long endTime, String rawData) {
        this.timestamp = startTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.rawData = rawData;
    }

    public SleepDetails(long timestamp, long startTime, long endTime, List<Integer> data) {
        this.timestamp = timestamp;
        this.startTime = startTime;
        this.endTime = endTime;
        this.rawData = toRawData(data);
    }

    /**
     * The per-minute states in rawData; empty when there are none.
     */
    public List<Integer> getData() {
        List<Integer> data = new ArrayList<>();
        if (TextUtils.isEmpty(rawData))
            return data;
        // Each piece is trimmed and empty ones are skipped, so "[]" yields an empty list; a piece
        // that is not a number throws NumberFormatException.
        for (String value : rawData.replace("[", "").replace("]", "").split(",")) {
            if (!TextUtils.isEmpty(value.trim()))
                data.add(Integer.parseInt(value.trim()));
        }
        return data;
    }

    private static String toRawData(List<Integer> data) {
        // For example, [0, 2, 1] becomes "[0,2,1]" and an empty list becomes "[]"; a null list
        // throws.
        StringBuilder buff = new StringBuilder("[");
        for (int i = 0; i < data.size(); i++) {
            if (i > 0)
                buff.append(',');
            buff.append(data.get(i));
        }
        return buff.append(']').toString();
    }

    @Override
    public String toString() {
        return "SleepDetails{" +
                "timestamp=" + timestamp +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", bandId=" + bandId +
                ", rawData='" + rawData + '\'' +
                '}';
    }
}
