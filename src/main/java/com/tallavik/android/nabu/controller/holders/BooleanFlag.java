/*
 * Wraps one boolean set by the constructor and returned by isEnabled; there is no setter.
 */
package com.tallavik.android.nabu.controller.holders;

/** General purpose Boolean Flag
 *
 */
public class BooleanFlag {
    boolean enabled;
    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
