/*
 * Stand-in for MPAndroidChart's data.BarDataSet (v2.1.x API as this app calls it, plus setRes and
 * setDrawableSize, which size and resolve the drawables set with BarEntry.setDrawableID). Written
 * for this app; the library is not served by any registry.
 */
package com.github.mikephil.charting.data;

import android.content.res.Resources;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private int highLightColor = Color.BLACK;
    private int highLightAlpha = 120;
    private int barShadowColor = Color.rgb(215, 215, 215);
    private boolean drawValues = true;
    private float barSpacePercent = 15f;
    private Resources res;
    /** Size of the drawable above a bar, in dp. */
    private int drawableSize = 16;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<BarEntry>();
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    /** One colour per entry, in entry order; reused from the start when there are fewer. */
    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setHighLightAlpha(int alpha) {
        highLightAlpha = alpha;
    }

    public void setBarShadowColor(int color) {
        barShadowColor = color;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** Part of each x slot, in percent, left empty beside the bar. */
    public void setBarSpacePercent(float percent) {
        barSpacePercent = percent;
    }

    /** Resources the entries' drawable ids are resolved against. */
    public void setRes(Resources res) {
        this.res = res;
    }

    public void setDrawableSize(int sizeDp) {
        drawableSize = sizeDp;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor(int position) {
        return colors.isEmpty() ? Color.GRAY : colors.get(position % colors.size());
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public int getHighLightAlpha() {
        return highLightAlpha;
    }

    public int getBarShadowColor() {
        return barShadowColor;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public float getBarSpacePercent() {
        return barSpacePercent;
    }

    public Resources getRes() {
        return res;
    }

    public int getDrawableSize() {
        return drawableSize;
    }

    /** The entry at the given x-index, or null. */
    public BarEntry getEntryForXIndex(int xIndex) {
        for (BarEntry e : entries) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }
}
