/*
 * Common view of change and read events: the device address plus the raw value bytes.
 */
package com.tallavik.android.nabu.ble.event;

public interface CharacteristicEvent {
    public abstract String getAddress();

    public byte[] getValue();
}
