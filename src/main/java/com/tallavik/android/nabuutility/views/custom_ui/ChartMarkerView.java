package com.tallavik.android.nabuutility.views.custom_ui;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;

/**
 * Marker bubble shown over a selected chart bar. Callers fill it in refreshContent and place it in
 * getXOffset/getYOffset; near the chart edges they anchor the bubble by its arrow, which sits
 * {@link #offset} ({@link #edgeOffset}) pixels in from the bubble's left or right edge.
 */
public abstract class ChartMarkerView extends MarkerView {

    /** Distance in pixels from the bubble's side edge to its arrow tip (11dp). */
    protected int offset;
    /** Same distance as {@link #offset}, under the name some callers use. */
    protected int edgeOffset;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        offset = Math.round(11 * context.getResources().getDisplayMetrics().density);
        edgeOffset = offset;
    }

    /** The bubble sits right above the bar's top. */
    @Override
    public int getYOffset() {
        return -getHeight();
    }
}
