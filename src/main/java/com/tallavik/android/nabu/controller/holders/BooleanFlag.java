package com.tallavik.android.nabu.controller.holders;

/** General purpose Boolean Flag
 *
 */
public class BooleanFlag {
    /**
     * There is no getter, so only code in this package can read the flag.
     */
    boolean enabled;
    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
