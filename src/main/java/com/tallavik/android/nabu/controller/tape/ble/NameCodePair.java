package com.tallavik.android.nabu.controller.tape.ble;

/**
 * A mutable pair of a name and an integer code. Neither field is validated. DfuService posts the
 * device address and the update progress in it, so it is a DfuProgressEvent.
 */
public class NameCodePair extends DfuProgressEvent {
    public String name;
    public int code;

    public NameCodePair(String name, int code) {
        super(name, code);
        this.name = name;
        this.code = code;
    }
}
