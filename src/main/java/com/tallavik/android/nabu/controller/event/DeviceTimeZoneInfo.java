/*
 * Decodes the same date-time frame layout as DeviceTimeInfo, bytes 4-14, but exposes only the GMT
 * offset parts; the date and time fields are filled but have no getters.
 */
package com.tallavik.android.nabu.controller.event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceTimeZoneInfo {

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

    final SimpleDateFormat shortYearFormat;
    final SimpleDateFormat fullYearFormat;


    public DeviceTimeZoneInfo(String address, byte[] data)
    {
        // The formatters are assigned first because the year decode below uses them, and being
        // final they must be set in the constructor.
        this.shortYearFormat = new SimpleDateFormat("yy", Locale.UK);
        this.fullYearFormat = new SimpleDateFormat("yyyy", Locale.UK);

        this.address = address;
        this.data = data;

        if (this.data != null)
        {
            this.flag = data[4];
            try
            {
                Date date = shortYearFormat.parse(String.format(Locale.UK, "%02d", data[5]));
                this.year = Integer.parseInt(fullYearFormat.format(date));

                this.month = data[6] - 1;
                this.day = data[7];
                this.hour = data[8];
                this.minute = data[9];
                this.second = data[10];
                this.unusedByte = data[11];

                this.timeZoneHours = data[12];
                this.timeZoneMinutes = data[13];
                // The offset bytes are read only if the year parse succeeded; after a
                // ParseException hours, minutes and sign stay 0, so getTimeZoneSign reports "+".
                this.timeZoneSign = data[14];

                this.timeZone = TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", (this.timeZoneSign == 1) ? "-" : "+", this.timeZoneHours, this.timeZoneMinutes));
            }
            catch (ParseException ex)
            {
                ex.printStackTrace();
            }
        }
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
        // Only a stored sign of 1 gives "-"; 0, 2 or any other value gives "+".
        return (this.timeZoneSign == 1) ? "-" : "+";
    }

}
