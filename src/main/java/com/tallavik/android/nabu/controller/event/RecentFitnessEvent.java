package com.tallavik.android.nabu.controller.event;

/**
 * The name under which DataPersistanceService posts a FitnessDataEvent2; subscribers of
 * FitnessDataEvent2 receive it.
 */
public class RecentFitnessEvent extends FitnessDataEvent2 {

    public RecentFitnessEvent(String address, String deviceId, long recordTimestamp) {
        super(address, deviceId, recordTimestamp);
    }
}
