package com.tallavik.android.nabu.controller.tape.exception;

/**
 * Thrown when a PIN for the band is missing or is not four digits.
 */
public class InvalidPinException extends Exception {

    public InvalidPinException() {
        super("The PIN must be four digits");
    }
}
