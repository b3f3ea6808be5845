/*
 * Decodes an alarm frame holding index, on/off, hour, minute and a repeat mask in bytes 4-8, and
 * rebuilds it as an Alarm model through getAlarm.
 */
package com.tallavik.android.nabu.controller.event;

import com.tallavik.android.nabu.base.db.models.Alarm;

public class AlarmSettingEvent {

    String address;
    byte[] data;

    int index;
    boolean enabled;
    int hour;
    int minute;
    int[] repeat;


    public AlarmSettingEvent(String address, byte[] data)
    {
        this.address = address;
        this.data = data;

        if (this.data != null)
        {
            this.index = data[4];
            // Only exactly 1 counts as enabled; any other byte value means disabled.
            this.enabled = (data[5] == 1);
            this.hour = data[6];
            this.minute = data[7];
            this.repeat = this.parseRepeatDays(data[8]);
        }
    }


    public String getAddress()
    {
        return this.address;
    }


    public Alarm getAlarm()
    {
        Alarm alarm = new Alarm();
        alarm.Index = this.index;
        alarm.Hour = this.hour;
        alarm.Minute = this.minute;
        alarm.Repeat = this.repeat;
        alarm.Status = this.enabled ? 1 : 0;
        // Each call builds a new Alarm marked synced; Repeat is this event's own array, not a
        // copy, and is null when data was null.
        alarm.IsSynced = 1;
        return alarm;
    }


    /**
     * Bit i of the mask sets days[i] to 1 for bits 0-6, so 0x41 sets days[0] and days[6] and
     * leaves the rest 0; bit 7 is never read.
     */
    private int[] parseRepeatDays(byte data)
    {
        int[] days = new int[7];

        for (int i=0; i<days.length; i++)
        {
            if ((data & (1L << i)) != 0L)
            {
                days[i] = 1;
            }
        }

        return days;
    }
}
