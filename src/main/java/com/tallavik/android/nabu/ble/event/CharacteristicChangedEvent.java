/*
 * Event for a characteristic value change on a remote device, carrying its address, the
 * characteristic UUID and the raw bytes.
 */
package com.tallavik.android.nabu.ble.event;

import com.tallavik.android.nabu.base.util.ByteUtils;

import java.util.UUID;

public class CharacteristicChangedEvent implements CharacteristicEvent {
    String uuid;
    String address;
    byte[] value;

    public CharacteristicChangedEvent(String address, UUID uuid, byte[] value) {
        this.address = address;
        // The UUID is kept as text and reparsed by getUuid, so each call returns a new but equal
        // UUID; a null uuid throws here.
        this.uuid = uuid.toString();
        this.value = value;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    @Override
    public byte[] getValue() {
        // Returns the stored array itself, so a subscriber that changes it changes it for every
        // holder of this event.
        return this.value;
    }

    public UUID getUuid() {
        return UUID.fromString(this.uuid);
    }

    @Override
    public String toString() {
        return "CharacteristicChangedEvent{" +
                "mUuid='" + uuid + '\'' +
                ", mAddress='" + address + '\'' +
                ", mValue=" + ByteUtils.toHexString(value) +
                '}';
    }
}
