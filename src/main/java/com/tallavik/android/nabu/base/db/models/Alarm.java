/*
 * Holds one alarm as a Simple XML element named Alarm: its slot index, status, a seven-entry
 * repeat array, hour and minute.
 */
package com.tallavik.android.nabu.base.db.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Alarm")
public class Alarm {
    @Element(required = true)
    public int Index = 0;
    @Element(required = true)
    public int Status = 1;
    @Element(required = true)
    public int[] Repeat = new int[]{0, 0, 0, 0, 0, 0, 0};
    @Element(required = true)
    public int Hour = 9;
    @Element(required = true)
    public int Minute = 0;
    @Element(required = false)
    public int IsSynced = 0;

    /**
     * Equality and hashing use only Index, so two alarms in the same slot count as equal even when
     * their times or repeat days differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Alarm)) return false;

        Alarm alarm = (Alarm) o;

        return Index == alarm.Index;
    }

    @Override
    public int hashCode() {
        return Index;
    }
}
