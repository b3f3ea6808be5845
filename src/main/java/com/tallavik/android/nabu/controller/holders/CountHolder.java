package com.tallavik.android.nabu.controller.holders;

/** Holder for an int value
 *
 */
public class CountHolder {
    /**
     * The constructor always overwrites this zero default.
     */
    int count = 0;

    public CountHolder(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

}
