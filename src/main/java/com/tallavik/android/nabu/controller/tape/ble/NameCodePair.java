package com.tallavik.android.nabu.controller.tape.ble;

/**
 * A mutable pair of a name and an integer code. Neither field is validated.
 */
public class NameCodePair {
    public String name;
    public int code;

    public NameCodePair(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
