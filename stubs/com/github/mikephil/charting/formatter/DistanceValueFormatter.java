/*
 * Stand-in for the DistanceValueFormatter the app's private MPAndroidChart build carried: the
 * chart holds distances in meters; labels show kilometres, or miles when imperial. Written for
 * this app from its callers.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

import java.text.DecimalFormat;

public class DistanceValueFormatter implements YAxisValueFormatter {

    private final boolean imperial;
    private final DecimalFormat format = new DecimalFormat("#,##0.##");

    public DistanceValueFormatter(boolean imperial) {
        this.imperial = imperial;
    }

    @Override
    public String getFormattedValue(float meters, YAxis yAxis) {
        float value = imperial ? meters * 0.000621371f : meters / 1000f;
        return format.format(value);
    }
}
