/*
 * Stand-in for MPAndroidChart's components.XAxis (v2.1.x API as this app calls it): where the
 * x labels go and which of them are drawn. Written for this app; the library is not served by any
 * registry.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    /** Minimum gap between two drawn labels, in characters. */
    private int spaceBetweenLabels = 4;
    /** Labels left out after each drawn one; -1 = worked out from the label widths. */
    private int labelsToSkip = -1;
    private boolean avoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public void setLabelsToSkip(int count) {
        labelsToSkip = Math.max(0, count);
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }

    public int getLabelsToSkip() {
        return labelsToSkip;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
