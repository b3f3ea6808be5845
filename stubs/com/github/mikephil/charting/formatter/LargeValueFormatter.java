/*
 * Stand-in for MPAndroidChart's formatter.LargeValueFormatter: large axis values shortened with a
 * k/m/b suffix (1500 -> "1.5k"). Written for this app; the library is not served by any registry.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

import java.text.DecimalFormat;

public class LargeValueFormatter implements YAxisValueFormatter {

    private static final String[] SUFFIX = {"", "k", "m", "b", "t"};

    private final DecimalFormat format = new DecimalFormat("#,##0.#");

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        double v = value;
        int power = 0;
        while (Math.abs(v) >= 1000 && power < SUFFIX.length - 1) {
            v /= 1000;
            power++;
        }
        return format.format(v) + SUFFIX[power];
    }
}
