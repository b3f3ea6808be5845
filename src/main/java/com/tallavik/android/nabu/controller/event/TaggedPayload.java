/*
 * Pairs a string tag with a byte payload; only the tag is exposed through a getter.
 */
package com.tallavik.android.nabu.controller.event;

public class TaggedPayload {
    String tag;
    byte[] payload;

    public TaggedPayload(String tag, byte[] payload) {
        this.tag = tag;
        this.payload = payload;
    }

    public String getTag() {
        return tag;
    }
}
