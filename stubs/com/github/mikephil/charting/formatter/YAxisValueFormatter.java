/*
 * Stand-in for MPAndroidChart's formatter.YAxisValueFormatter: turns a y-axis label value into
 * text. Written for this app; the library is not served by any registry.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);
}
