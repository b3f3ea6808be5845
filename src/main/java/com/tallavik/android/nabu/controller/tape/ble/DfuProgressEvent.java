package com.tallavik.android.nabu.controller.tape.ble;

/**
 * Firmware update progress of a band: 0 to 100 percent, or one of the DFU service's negative
 * state codes (-100 for an error). DfuService posts it as a NameCodePair.
 */
public class DfuProgressEvent {
    public String address;
    public int progress;

    public DfuProgressEvent(String address, int progress) {
        this.address = address;
        this.progress = progress;
    }
}
