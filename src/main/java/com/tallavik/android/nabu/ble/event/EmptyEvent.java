/*
 * Payload-free event; subscribers react only to its arrival and type.
 */
package com.tallavik.android.nabu.ble.event;

public class EmptyEvent {
    public EmptyEvent() {
    }
}
