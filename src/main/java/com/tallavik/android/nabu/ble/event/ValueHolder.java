/*
 * Wraps a single immutable int set at construction.
 */
package com.tallavik.android.nabu.ble.event;

public class ValueHolder {
    private final int value;

    public ValueHolder(int value) {
        this.value = value;
    }
}
