/*
 * Models one notification bound for a device, built either from a numeric type code or from a tag
 * plus a Base64 payload, with a NotificationItemConfig attached. Ordering uses sortOrder, while
 * equality and hashing use only title, body and type. The object is passed through Android Parcels
 * by writing fields in a fixed order that the Parcel constructor reads back in the same order. The
 * config and timestamp are not included in the parcel.
 */
package com.tallavik.android.nabu.controller.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.HashMap;

public class NabuNotification implements Parcelable, Comparable {
    public long id;
    public int type;
    /**
     * equals and hashCode dereference title and body, so both must be non-null; a constructor
     * given null replaces these single-space defaults with null.
     */
    public String title = " ";
    public String body = " ";
    public String tag = "";
    public String subtitle = "";
    public NotificationItemConfig config;
    /**
     * Default of 999 is kept by the type-code constructor; the tag-and-payload constructor sets
     * 1000 instead.
     */
    public int priority = 999;
    public int sortOrder = 333;
    public long timestamp;
    public byte[] payload;

    @Override
    public int compareTo(Object other) {
        // Casts without checking, so comparing with anything other than a NabuNotification throws
        // ClassCastException.
        return compareSortOrder((NabuNotification)other);
    }

    /**
     * Builds a fresh map on each call, so a caller may change its copy without affecting others.
     * Codes run 0 to 17, except MISSED_CALL, which is 0x36, that is 54.
     */
    public static class TypeCodes {
        public static HashMap<String, Integer> typeCodes(){
            HashMap<String, Integer> map = new HashMap<>();
            map.put("RAZER_DEFAULT", 0);
            map.put("EMAIL", 1);
            map.put("FACEBOOK", 2);
            map.put("GOOGLE_MAPS", 3);
            map.put("INCOMING_CALL", 4);
            map.put("INSTAGRAM", 5);
            map.put("RAZER_COMMS", 6);
            map.put("SKYPE", 7);
            map.put("SMS", 8);
            map.put("TWITTER", 9);
            map.put("WECHAT", 10);
            map.put("WHATS_APP", 11);
            map.put("GENERIC_NOTIFICATION", 12);
            map.put("REMAINDER", 13);
            map.put("ALARM", 14);
            map.put("ACHIEVEMENT", 15);
            map.put("HANDSHAKE", 16);
            map.put("HI_FIVE", 17);
            map.put("MISSED_CALL", 0x36);
            return map;
        }
    }

    public NabuNotification(int type, String title, String body, NotificationItemConfig config) {
        this.type = type;
        this.title = title;
        this.body = body;
        this.config = config;
        this.timestamp = System.currentTimeMillis();
    }

    public NabuNotification(String tag, String title, String body, String payload, NotificationItemConfig config) {
        this.priority = 1000;
        this.tag = tag;
        this.title = title;
        this.body = body;
        // Decodes with Android's Base64 DEFAULT flags; input that is not valid Base64 throws
        // IllegalArgumentException from this constructor.
        this.payload = Base64.decode(payload, Base64.DEFAULT);
        this.config = config;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return type +
                " " + title +
                " " + body +
                " " + priority +
                " " + sortOrder;
    }

    public int compareSortOrder(NabuNotification notification) {
        // Gives descending order by sortOrder. For example, this at 1 and the other at 5 gives 4,
        // so this one sorts after the other and higher values come first.
        return notification.sortOrder - this.sortOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // id, tag, subtitle, priority, sortOrder, timestamp and payload are ignored, so two
        // notifications with the same title, body and type are equal.
        if (o instanceof NabuNotification) {
            return this.title.equals(((NabuNotification)o).title) &&
                    this.body.equals(((NabuNotification)o).body) &&
                    this.type == ((NabuNotification)o).type;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + body.hashCode();
        result = 31 * result + type;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.tag);
        dest.writeString(this.subtitle);
        dest.writeInt(this.priority);
        dest.writeInt(this.sortOrder);

        // The length is written first so the reader can size its array; a null payload is written
        // as 0. An empty array is also written as 0 and comes back as null.
        if (this.payload != null) {
            dest.writeInt(this.payload.length);
        } else {
            dest.writeInt(0);
        }

        if (this.payload != null) {
            // writeByteArray writes its own length as well, which readByteArray checks against the
            // array allocated from the value above.
            dest.writeByteArray(this.payload);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; config stays null and timestamp
     * stays 0 because neither is parcelled.
     */
    protected NabuNotification(Parcel in) {
        this.id = in.readLong();
        this.type = in.readInt();
        this.title = in.readString();
        this.body = in.readString();
        this.tag = in.readString();
        this.subtitle = in.readString();
        this.priority = in.readInt();
        this.sortOrder = in.readInt();
        int len = in.readInt();
        if (len == 0) {
            this.payload = null;
        } else {
            this.payload = new byte[len];
            in.readByteArray(this.payload);
        }
    }

    public static final Parcelable.Creator<NabuNotification> CREATOR = new Parcelable.Creator<NabuNotification>() {
        @Override
        public NabuNotification createFromParcel(Parcel source) {
            return new NabuNotification(source);
        }

        @Override
        public NabuNotification[] newArray(int size) {
            return new NabuNotification[size];
        }
    };
}
