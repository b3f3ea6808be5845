/*
 * Pairs a WearableDevice with a connection outcome; the constructor always overwrites the false
 * default, and only the outcome is readable.
 */
package com.tallavik.android.nabu.controller.event;

import com.tallavik.android.nabu.base.model.WearableDevice;

public class ConnectionResultEvent {

    Boolean success = false;
    WearableDevice device;

    public ConnectionResultEvent(WearableDevice device, boolean success) {
        this.device = device;
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
