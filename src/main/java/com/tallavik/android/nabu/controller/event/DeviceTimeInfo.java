/*
 * Decodes a device date-time frame: a two-digit year, a one-based month, day, time of day and a
 * signed GMT offset in bytes 5-14, turning the month into Calendar's zero-based form and the year
 * into four digits. Each instance owns its own year formatters, so no SimpleDateFormat is shared
 * between events.
 */
package com.tallavik.android.nabu.controller.event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceTimeInfo {

    String address;
    byte[] data;

    int flag;
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int second;
    int unusedByte;
    int timeZoneHours;
    int timeZoneMinutes;
    int timeZoneSign;

    TimeZone timeZone;

    SimpleDateFormat shortYearFormat = new SimpleDateFormat("yy", Locale.UK);
    SimpleDateFormat fullYearFormat = new SimpleDateFormat("yyyy", Locale.UK);


    public DeviceTimeInfo(String address, byte[] data)
    {
        this.address = address;
        this.data = data;

        if (this.data != null)
        {
            this.flag = data[4];
            try
            {
                // The year byte is zero-padded, so 7 becomes "07", then parsed with the "yy"
                // pattern, whose century comes from SimpleDateFormat's two-digit-year window;
                // reformatting with "yyyy" gives the full year.
                Date date = shortYearFormat.parse(String.format(Locale.UK, "%02d", data[5]));
                this.year = Integer.parseInt(fullYearFormat.format(date));

                // One-based month becomes zero-based as java.util.Calendar expects, so month byte
                // 3 gives 2.
                this.month = data[6] - 1;
                this.day = data[7];
                this.hour = data[8];
                this.minute = data[9];
                this.second = data[10];
                this.unusedByte = data[11];

                this.timeZoneHours = data[12];
                this.timeZoneMinutes = data[13];
                this.timeZoneSign = data[14];

                // Sign byte 1 gives a negative offset and any other value a positive one: hours 5,
                // minutes 30, sign 1 build "GMT-05:30"; an ID TimeZone cannot understand falls
                // back to GMT.
                this.timeZone = TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", (this.timeZoneSign == 1) ? "-" : "+", this.timeZoneHours, this.timeZoneMinutes));
            }
            catch (ParseException ex)
            {
                // A parse failure skips every field after flag, leaving them all zero and timeZone
                // null.
                ex.printStackTrace();
            }
        }
    }


    public int getYear()
    {
        return this.year;
    }


    public int getMonth()
    {
        return this.month;
    }


    public int getDay()
    {
        return this.day;
    }


    public int getHour()
    {
        return this.hour;
    }


    public int getMinute()
    {
        return this.minute;
    }


    public int getSecond()
    {
        return this.second;
    }


    public int getTimeZoneHours()
    {
        return this.timeZoneHours;
    }


    public int getTimeZoneMinutes()
    {
        return this.timeZoneMinutes;
    }


    public String getTimeZoneSign()
    {
        return (this.timeZoneSign == 1) ? "-" : "+";
    }

}
