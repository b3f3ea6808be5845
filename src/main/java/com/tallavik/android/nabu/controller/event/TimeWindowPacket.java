/*
 * Turns two packed timestamps in a payload into GMT epoch milliseconds for the start and end of a
 * window. Bytes 5 to 9 hold the start as year, month, day, hour and minute, and bytes 10 to 14
 * hold the end in the same order. The year is stored as two digits and widened to four digits by
 * the date formatters.
 */
package com.tallavik.android.nabu.controller.event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeWindowPacket {
    String label;
    long startMillis;
    long endMillis;
    byte[] payload;

    public TimeWindowPacket(String label, byte[] payload) {
        this.label = label;
        this.payload = payload;

        try {
            Calendar nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat currentDateFormat = new SimpleDateFormat("yy", Locale.UK);
            // The year byte is formatted as two digits and parsed with the "yy" pattern, which
            // places it in a century window around the current time; formatting that Date with
            // "yyyy" gives the full year. For example, byte 7 becomes "07" and then a four-digit
            // year ending in 07.
            Date currentDate = currentDateFormat.parse(String.format(Locale.UK, "%02d", payload[5]));
            SimpleDateFormat newYearFormat = new SimpleDateFormat("yyyy", Locale.UK);
            nowCalendar.set(Calendar.YEAR, Integer.parseInt(newYearFormat.format(currentDate)));
            // Calendar months start at zero, so a payload month of 1 becomes Calendar.JANUARY.
            nowCalendar.set(Calendar.MONTH, payload[6] - 1);
            nowCalendar.set(Calendar.DAY_OF_MONTH, payload[7]);
            nowCalendar.set(Calendar.HOUR_OF_DAY, payload[8]);
            nowCalendar.set(Calendar.MINUTE, payload[9]);
            // The calendar starts at the current moment, so seconds and milliseconds are zeroed to
            // make the result depend only on the packet.
            nowCalendar.set(Calendar.SECOND, 0);
            nowCalendar.set(Calendar.MILLISECOND, 0);
            startMillis = nowCalendar.getTimeInMillis();

            Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            currentDate = currentDateFormat.parse(String.format(Locale.UK, "%02d", payload[10]));
            endCalendar.set(Calendar.YEAR, Integer.parseInt(newYearFormat.format(currentDate)));
            endCalendar.set(Calendar.MONTH, payload[11] - 1);
            endCalendar.set(Calendar.DAY_OF_MONTH, payload[12]);
            endCalendar.set(Calendar.HOUR_OF_DAY, payload[13]);
            endCalendar.set(Calendar.MINUTE, payload[14]);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);

            endMillis = endCalendar.getTimeInMillis();
        } catch (ParseException pex) {
            pex.printStackTrace();
        }
    }
}
