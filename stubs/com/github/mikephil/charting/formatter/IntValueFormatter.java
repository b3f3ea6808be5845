/*
 * Stand-in for the IntValueFormatter the app's private MPAndroidChart build carried: axis values
 * rounded to whole numbers with grouping ("1,250"). Written for this app from its callers.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

import java.text.DecimalFormat;

public class IntValueFormatter implements YAxisValueFormatter {

    private final DecimalFormat format = new DecimalFormat("#,##0");

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return format.format(Math.round(value));
    }
}
