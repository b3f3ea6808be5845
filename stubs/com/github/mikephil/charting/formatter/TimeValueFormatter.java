/*
 * Stand-in for the TimeValueFormatter the app's private MPAndroidChart build carried: the chart
 * holds durations in minutes; labels read "7h 30m" with the abbreviations given. Written for this
 * app from its callers.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public class TimeValueFormatter implements YAxisValueFormatter {

    private final String hourAbbr;
    private final String minAbbr;

    public TimeValueFormatter(String hourAbbr, String minAbbr) {
        this.hourAbbr = hourAbbr;
        this.minAbbr = minAbbr;
    }

    @Override
    public String getFormattedValue(float minutes, YAxis yAxis) {
        int total = Math.round(minutes);
        int hours = total / 60;
        int mins = total % 60;
        if (hours == 0) {
            return mins + minAbbr;
        }
        if (mins == 0) {
            return hours + hourAbbr;
        }
        return hours + hourAbbr + " " + mins + minAbbr;
    }
}
