/*
 * Stores the settings of one notification kind: a name, a description, an enabled flag and two
 * three-slot arrays, intervals and durations. buildSchedule expands the durations into a fixed
 * twelve-slot on/off pattern. Ordering, equality and hashing all depend only on the name.
 * Parcelling writes the fields in a fixed order, and the Parcel constructor reads them back in
 * that order.
 */
package com.tallavik.android.nabu.controller.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NotificationItemConfig implements Parcelable, Comparable {
    public long id;
    public String name;
    public String description;
    public boolean enabled;
    /**
     * Both constructors fill these arrays with three entries of 2.
     */
    public int intervals[], durations[];

    public NotificationItemConfig() {
        name = "";
        description = "";
        enabled = true;
        intervals = new int[3];
        durations = new int[3];

        intervals[0] = 2;
        intervals[1] = 2;
        intervals[2] = 2;

        durations[0] = 2;
        durations[1] = 2;
        durations[2] = 2;
    }

    /**
     * Maps each duration to a run of on slots: 0 gives three, 1 gives two, 2 gives one and any
     * other value gives none. Each run is followed by one off slot, and any slots left over stay
     * 0. With the defaults 2, 2, 2 the result is 1,0,1,0,1,0 followed by six zeros; three
     * durations of 0 fill all twelve slots exactly.
     */
    public int[] buildSchedule() {
        int[] schedule = new int[12];

        List<Integer> supplier = new ArrayList<>(12);

        // each duration becomes a run of on (1) slots followed by one off (0) slot
        for (int duration : durations) {
            if (duration == 0) {
                supplier.add(1);
                supplier.add(1);
                supplier.add(1);
            } else if (duration == 1) {
                supplier.add(1);
                supplier.add(1);
            } else if (duration == 2) {
                supplier.add(1);
            }
            supplier.add(0);
        }


        // convert the list to an array
        for (int i = 0; i < supplier.size(); i++) {
            schedule[i] = supplier.get(i);
        }

        return schedule;
    }

    /**
     * Unlike the no-argument constructor, this one leaves enabled false; id stays 0.
     */
    public NotificationItemConfig(String name, String description) {
        this.name = name;
        this.description = description;
        intervals = new int[3];
        durations = new int[3];

        intervals[0] = 2;
        intervals[1] = 2;
        intervals[2] = 2;

        durations[0] = 2;
        durations[1] = 2;
        durations[2] = 2;
    }

    @Override
    public int compareTo(Object other) {
        return compareByName((NotificationItemConfig)other);
    }

    public int compareByName(NotificationItemConfig e) {
        // Requires both names to be non-null; String.compareTo gives ordering by UTF-16 code unit.
        return this.name.compareTo(e.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeString(this.name);
        dest.writeString(this.description);
        // The reader allocates exactly three ints for intervals, and Parcel.readIntArray rejects a
        // different stored length, so intervals must hold three entries when written.
        dest.writeIntArray(this.intervals);
        // The durations length is written explicitly so the reader can size the array before
        // readIntArray, which also checks the length that writeIntArray recorded.
        dest.writeInt(this.durations.length);
        dest.writeIntArray(this.durations);
    }

    protected NotificationItemConfig(Parcel in) {
        this.id = in.readLong();
        this.enabled = in.readInt() == 1;
        this.name = in.readString();
        this.description = in.readString();
        this.intervals = new int[3];
        in.readIntArray(this.intervals);
        this.durations = new int[in.readInt()];
        in.readIntArray(this.durations);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NotificationItemConfig) {
            // Equality uses the name only, matching hashCode; configs that differ in other fields
            // are still equal.
            return this.name.equals(((NotificationItemConfig)o).name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    public static final Parcelable.Creator<NotificationItemConfig> CREATOR = new Parcelable.Creator<NotificationItemConfig>() {
        @Override
        public NotificationItemConfig createFromParcel(Parcel source) {
            return new NotificationItemConfig(source);
        }

        @Override
        public NotificationItemConfig[] newArray(int size) {
            return new NotificationItemConfig[size];
        }
    };
}
