/*
 * Stand-in for MPAndroidChart's data.Entry (v2.1.x API as this app calls it): one value at one
 * x-index. Written for this app; the library itself is not served by any registry.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
