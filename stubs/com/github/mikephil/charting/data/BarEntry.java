/*
 * Stand-in for MPAndroidChart's data.BarEntry (v2.1.x API plus the drawable-on-bar extension the
 * app's charts use: setDrawableID). Written for this app; the library is not served by any registry.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    /** Drawable drawn above the bar (0 = none). */
    private int drawableID;

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }

    public void setDrawableID(int drawableID) {
        this.drawableID = drawableID;
    }

    public int getDrawableID() {
        return drawableID;
    }
}
