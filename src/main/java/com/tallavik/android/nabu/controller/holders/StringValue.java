package com.tallavik.android.nabu.controller.holders;

/** A general wrapper for strings
 *
 */
public class StringValue {
    /**
     * Public, so callers may replace text at any time.
     */
    public String text;

    public StringValue(String text) {
        this.text = text;
    }
}
