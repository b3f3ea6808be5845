package com.tallavik.android.nabu.controller.holders;

/** A general wrapper for ints
 *
 */
public class IntValue {
    int value;

    /**
     * There is no setter, so only code in this package can change value.
     */
    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
