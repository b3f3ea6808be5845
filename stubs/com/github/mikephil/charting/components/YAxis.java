/*
 * Stand-in for MPAndroidChart's components.YAxis (v2.1.x API as this app calls it, plus the
 * setRawInterval switch of the app's private build): label count, label placement, label text and
 * the space left above the highest bar. Written for this app; the library is not served by any
 * registry.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private boolean rawInterval = false;
    /** Space above the highest value, in percent of the value range. */
    private float spaceTop = 10f;
    private YAxisValueFormatter formatter;

    /**
     * @param count labels wanted
     * @param force true: exactly count labels spread evenly from bottom to top; false: labels on
     *              a rounded step of at least range / count
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** true: the label step is the plain range / count, not rounded up to 1, 2, 5 x 10^n. */
    public void setRawInterval(boolean enabled) {
        rawInterval = enabled;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public YAxisLabelPosition getLabelPosition() {
        return position;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    /** Label values from min to max. */
    public float[] computeLabels(float min, float max) {
        float range = max - min;
        if (range <= 0) {
            return new float[]{min};
        }
        if (forceLabels) {
            float[] values = new float[labelCount];
            float step = range / (labelCount - 1);
            for (int i = 0; i < labelCount; i++) {
                values[i] = min + step * i;
            }
            return values;
        }
        double step = range / labelCount;
        if (!rawInterval) {
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            double normal = step / magnitude;
            if (normal > 5) {
                step = 10 * magnitude;
            } else if (normal > 2) {
                step = 5 * magnitude;
            } else if (normal > 1) {
                step = 2 * magnitude;
            } else {
                step = magnitude;
            }
        }
        double first = Math.ceil(min / step) * step;
        int n = 0;
        for (double v = first; v <= max + step * 1e-6; v += step) {
            n++;
        }
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = (float) (first + step * i);
        }
        return values;
    }

    public String getFormattedLabel(float value) {
        if (formatter != null) {
            return formatter.getFormattedValue(value, this);
        }
        return new DecimalFormat("#,##0.#").format(value);
    }
}
