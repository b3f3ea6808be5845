package com.tallavik.android.nabu.controller.holders;

/** A general wrapper for longs
 *
 */
public class LongValue {
    /**
     * There is no getter, so only code in this package can read the timestamp.
     */
    long timestamp;

    public LongValue(long timestamp) {
        this.timestamp = timestamp;
    }
}
