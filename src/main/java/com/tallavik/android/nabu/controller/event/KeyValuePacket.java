package com.tallavik.android.nabu.controller.event;

/** Holds a key and a value.
 *
 */
public class KeyValuePacket {
    /**
     * Only the value has a getter. The key is read within this package.
     */
    String key, value;

    public KeyValuePacket(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
