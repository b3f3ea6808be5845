/*
 * Decodes one daily fitness-history record: a date, steps, distance, calories, active minutes and
 * an extra value. The date is written onto a Calendar preset to today's start, so the timestamp
 * keeps that preset's time of day with the record's year, month and day. As in FitnessDataEvent,
 * bit 0x40 of byte 2 selects whether the frame is first decoded with the session token.
 */
package com.tallavik.android.nabu.controller.event;

import android.content.Context;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FitnessHistoryEvent {

    String address;
    byte[] data;

    long timestamp;
    int value;
    final NabuFitnessDetails fitnessDetails;


    public FitnessHistoryEvent(Context context, String address, byte[] data)
    {
        this.fitnessDetails = new NabuFitnessDetails();

        this.address = address;
        this.data = data;

        if (data != null)
        {
            // The preset comes from getTodayStart so that only year, month and day are replaced
            // below; the time-of-day fields stay as that preset left them.
            Calendar cal = DateTimeUtils.getCalendar(context);
            cal.setTimeInMillis(DateTimeUtils.getTodayStart(context));
            SimpleDateFormat shortYearFormat = new SimpleDateFormat("yy", Locale.UK);
            // date starts null and is passed by value, so the assignment inside parseHistoryData
            // never reaches this local.
            Date date = null;

            // flagged payloads are decoded with the session token before parsing
            if ((data[2] & 64L) != 0L)
            {
                AccountApi accountApi = ServiceLocator.getInstance().getAccountApi();
                byte[] payload = UuidEncoder.getInstance().decryptPayload(context, accountApi.getSessionToken(context), this.data, 4);
                // The decoded buffer holds its record from index 1, the raw frame from index 5, so
                // both share the layout parsed below.
                this.parseHistoryData(payload, cal, shortYearFormat, date, 1);
            }
            else
            {
                this.parseHistoryData(this.data, cal, shortYearFormat, date, 5);
            }
        }
    }


    private void parseHistoryData(byte[] data, Calendar cal, SimpleDateFormat shortYearFormat, Date date, int i)
    {
        try
        {
            if (data != null)
            {

                int index = i;

                try
                {
                    // The year byte is padded to two digits and parsed with "yy", then reformatted
                    // with "yyyy" to get the four-digit year set on the calendar.
                    date = shortYearFormat.parse(String.format(Locale.UK, "%02d", data[index++]));
                }
                catch (ParseException ex)
                {
                    ex.printStackTrace();
                }
                cal.set(Calendar.YEAR, Integer.parseInt(new SimpleDateFormat("yyyy", Locale.UK).format(date)));
                // Month bytes are one-based; subtracting 1 gives Calendar's zero-based value, so 3
                // becomes 2.
                cal.set(Calendar.MONTH, data[index++] - 1);

                cal.set(Calendar.DAY_OF_MONTH, data[index++]);

                this.timestamp = cal.getTimeInMillis();

                byte[] bbSteps = new byte[3];
                bbSteps[0] = data[index++];
                bbSteps[1] = data[index++];
                bbSteps[2] = data[index++];

                byte[] bbDistance = new byte[3];
                bbDistance[0] = data[index++];
                bbDistance[1] = data[index++];
                bbDistance[2] = data[index++];

                // Calories take 2 bytes here, against 3 in the live layout; the record spans 15
                // bytes from its start index, so a raw frame needs at least 20.
                byte[] bbCalories = new byte[2];
                bbCalories[0] = data[index++];
                bbCalories[1] = data[index++];

                byte[] bbActiveMinutes = new byte[2];
                bbActiveMinutes[0] = data[index++];
                bbActiveMinutes[1] = data[index++];

                byte[] value = new byte[2];
                value[0] = data[index++];
                value[1] = data[index++];

                this.fitnessDetails.steps = ByteUtils.bytesToInt(bbSteps);
                this.fitnessDetails.distanceWalked = ByteUtils.bytesToInt(bbDistance);
                this.fitnessDetails.calories = ByteUtils.bytesToInt(bbCalories);
                this.fitnessDetails.activeMinutes = ByteUtils.bytesToInt(bbActiveMinutes);
                this.value = ByteUtils.bytesToInt(value);
            }
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
    }


    public String getAddress()
    {
        return this.address;
    }


    public long getTimestamp()
    {
        return this.timestamp;
    }


    public NabuFitnessDetails getFitnessDetails()
    {
        return this.fitnessDetails;
    }

}
