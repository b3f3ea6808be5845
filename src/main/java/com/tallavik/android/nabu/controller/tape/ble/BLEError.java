/*
 * Holds a numeric error code and a message for a failed BLE step; BLETaskService fills it from a
 * GATT status and passes it to onSubTask.
 */
package com.tallavik.android.nabu.controller.tape.ble;

public class BLEError {

    int errorCode;
    String errorMessage;

    public BLEError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override public String toString() {
        return "BLEError{" + "errorCode="
                + errorCode
                + ", errorMessage='"
                + errorMessage
                + '\''
                + '}';
    }
}
