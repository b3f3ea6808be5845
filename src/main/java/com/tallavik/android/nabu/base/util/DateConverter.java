package com.tallavik.android.nabu.base.util;

import java.util.Calendar;

/**
 * Day arithmetic in the device's default time zone. Server times are in seconds, local times in
 * milliseconds.
 */
public class DateConverter {

    /**
     * Server seconds to milliseconds.
     */
    public static long toMillis(long serverTime) {
        return serverTime * 1000L;
    }

    /**
     * Milliseconds to server seconds.
     */
    public static long toServerTime(long millis) {
        return millis / 1000L;
    }

    /**
     * Start of today in milliseconds.
     */
    public static long getToday() {
        return getDayStart(System.currentTimeMillis());
    }

    /**
     * Start (00:00:00.000) of the day holding millis.
     */
    public static long getDayStart(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Last millisecond (23:59:59.999) of the day holding millis.
     */
    public static long getDayEnd(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getDayStart(millis));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis() - 1;
    }

    public static long startOfDay(long millis) {
        return getDayStart(millis);
    }

    public static long endOfDay(long millis) {
        return getDayEnd(millis);
    }

    /**
     * Start of the day holding a server time (seconds), in milliseconds.
     */
    public static long truncateToDay(long serverTime) {
        return getDayStart(toMillis(serverTime));
    }
}
