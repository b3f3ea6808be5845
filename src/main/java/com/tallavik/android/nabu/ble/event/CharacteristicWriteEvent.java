/*
 * Result of a characteristic write with address, UUID, written bytes and status; unlike the read
 * and change events it does not implement CharacteristicEvent, so code handling that interface
 * will not accept it.
 */
package com.tallavik.android.nabu.ble.event;

import com.tallavik.android.nabu.base.util.ByteUtils;

import java.util.UUID;

public class CharacteristicWriteEvent {
    byte[] value;
    String uuid;
    String address;
    private final int status;

    public CharacteristicWriteEvent(String address, UUID uuid, byte[] value, int status) {
        this.address = address;
        this.status = status;
        // As in the other characteristic events, the UUID is held as text and a null UUID fails
        // here.
        this.uuid = uuid.toString();
        this.value = value;
    }

    public int getStatus() {
        return status;
    }

    public String getAddress() {
        return this.address;
    }

    public byte[] getValue() {
        return this.value;
    }

    public UUID getUuid() {
        return UUID.fromString(this.uuid);
    }

    @Override
    public String toString() {
        return "CharacteristicWriteEvent{" +
                "mAddress='" + address + '\'' +
                ", mValue=" + ByteUtils.toHexString(value) +
                ", mUuid='" + uuid + '\'' +
                ", mStatus=" + status +
                '}';
    }
}
