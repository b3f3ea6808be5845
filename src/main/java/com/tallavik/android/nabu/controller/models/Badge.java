package com.tallavik.android.nabu.controller.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A distance badge: distance is the threshold in miles as text, progress the percent reached. It is
 * passed to ActivityBadges in an Intent, so it is Parcelable. Equal badges (same threshold, name
 * and link) have equal hash codes whatever the progress, which BadgeIntentService uses to notify a
 * badge only once.
 */
public class Badge implements Parcelable {

    public String distance;
    public String name;
    public String title;
    public String description;
    public int progress;
    public String url;

    public Badge(String distance, String name, String description, int progress, String url) {
        this.distance = distance;
        this.name = name;
        this.title = name;
        this.description = description;
        this.progress = progress;
        this.url = url;
    }

    protected Badge(Parcel in) {
        distance = in.readString();
        name = in.readString();
        title = in.readString();
        description = in.readString();
        progress = in.readInt();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(distance);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(progress);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel in) {
            return new Badge(in);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Badge)) return false;
        Badge other = (Badge) o;
        return Arrays.equals(new Object[]{distance, name, url}, new Object[]{other.distance, other.name, other.url});
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{distance, name, url});
    }
}
