/*
 * Lists the reporting periods and maps each one to a stable integer, 0 for DAILY through 4 for
 * YEARLY. convert maps an integer back to its period.
 */
package com.tallavik.android.nabu.controller.models;

public enum TimeRange {
    DAILY,
    WEEKLY,
    MONTHLY,
    THREE_MONTH,
    YEARLY;

    public int getValue() {
        int value = 0;
        switch (this) {
            case DAILY:
                value = 0;
                break;
            case WEEKLY:
                value = 1;
                break;
            case MONTHLY:
                value = 2;
                break;
            case THREE_MONTH:
                value = 3;
                break;
            case YEARLY:
                value = 4;
                break;
        }
        return value;
    }


    /**
     * Reverses getValue for 0 to 4; any other value, such as -1 or 7, falls back to DAILY.
     */
    public static TimeRange convert(int value) {
        TimeRange result = DAILY;
        switch (value) {
            case 0:
                result = DAILY;
                break;
            case 1:
                result = WEEKLY;
                break;
            case 2:
                result = MONTHLY;
                break;
            case 3:
                result = THREE_MONTH;
                break;
            case 4:
                result = YEARLY;
                break;

        }
        return result;
    }
}
