/*
 * Holds a labelled status payload; only a payload of exactly seven bytes sets state, intensity and
 * flags, from bytes 4, 5 and 6 as signed values, and any other length leaves all three at 0.
 */
package com.tallavik.android.nabu.controller.event;

public class StatusPacket {
    String label;
    int state = 0;
    int intensity = 0;
    int flags = 0;
    byte[] payload;
    public StatusPacket(String label, byte[] payload) {
        this.label = label;
        this.payload = payload;

        if (payload.length == 7) {
            state = payload[4];
            intensity = payload[5];
            flags = payload[6];
        }
    }

    public int getIntensity() {
        return intensity;
    }

    public int getFlags() {
        return flags;
    }

    public int getState() {
        return state;
    }
}
