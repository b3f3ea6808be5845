/*
 * Result of a characteristic read, holding the device address, characteristic UUID, returned bytes
 * and the status code passed in by the caller.
 */
package com.tallavik.android.nabu.ble.event;

import com.tallavik.android.nabu.base.util.ByteUtils;

import java.util.UUID;

public class CharacteristicReadEvent implements CharacteristicEvent {
    String uuid;
    byte[] value;
    String address;
    private final int status;

    public CharacteristicReadEvent(String address, UUID uuid, byte[] value, int status) {
        this.address = address;
        this.status = status;
        // Stored as text and reparsed in getUuid; a null UUID throws a NullPointerException here
        // at construction.
        this.uuid = uuid.toString();
        this.value = value;
    }

    /**
     * The status is kept exactly as given; nothing in this class interprets it.
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    @Override
    public byte[] getValue() {
        return this.value;
    }

    public UUID getUuid() {
        return UUID.fromString(this.uuid);
    }

    @Override
    public String toString() {
        return "CharacteristicReadEvent{" +
                "mAddress='" + address + '\'' +
                ", mUuid='" + uuid + '\'' +
                ", mValue=" + ByteUtils.toHexString(value) +
                ", mStatus=" + status +
                '}';
    }
}
