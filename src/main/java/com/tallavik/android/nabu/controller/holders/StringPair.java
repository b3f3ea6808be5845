package com.tallavik.android.nabu.controller.holders;

/** A general holder for a pair of strings
 */
public class StringPair {
    /**
     * Both fields are public, so any holder can replace them after construction.
     */
    public String key;
    public String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
