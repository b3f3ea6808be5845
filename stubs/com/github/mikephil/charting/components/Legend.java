/*
 * Stand-in for MPAndroidChart's components.Legend: one colour box and label per data set under the
 * chart, unless switched off. Written for this app; the library is not served by any registry.
 */
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
