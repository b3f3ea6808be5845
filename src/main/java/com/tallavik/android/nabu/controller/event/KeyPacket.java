package com.tallavik.android.nabu.controller.event;

/** Holds a single key string.
 *
 */
public class KeyPacket {
    /**
     * There is no getter, so only code in this package can read the key.
     */
    String key;

    public KeyPacket(String key) {
        this.key = key;
    }
}
