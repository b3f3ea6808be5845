/*
 * Reports a service discovery status; the code can be read only through toString, as there is no
 * getter.
 */
package com.tallavik.android.nabu.ble.event;

public class DiscoveryServiceEvent {
    private final int status;

    public DiscoveryServiceEvent(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "DiscoveryServiceEvent{" +
                "mStatus=" + status +
                '}';
    }
}
