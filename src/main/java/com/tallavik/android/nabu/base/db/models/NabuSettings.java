/*
 * Maps one band's settings to and from XML with Simple XML, and to an Avro record by reflection,
 * using the public field names as they stand. Every element is optional, so a reply that lacks a
 * setting keeps the default written here. Elements not listed are skipped, because the root is not
 * strict. equals and hashCode look at nothing but DeviceID, so two records of one band with
 * different values still compare equal.
 */
package com.tallavik.android.nabu.base.db.models;

import org.apache.avro.reflect.Nullable;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one band, kept per DeviceID. The field names are the element names of the XML
 * exchanged with the server and the field names of the Avro record in AvroStore. Two settings are
 * equal when their DeviceID matches, so saving replaces the stored record of that device.
 */
@Root(name = "Settings", strict = false)
public class NabuSettings {
    // 0 left wrist, 1 right wrist
    @Element(required = false)
    public int WristPlacement = 0;
    // 1 low, 2 medium, 3 high
    @Element(required = false)
    public int Brightness = 2;
    @Element(required = false)
    public int Gesture = 1;
    // seconds: 3, 5, 10 or 15
    @Element(required = false)
    public int ScreenTimeOut = 5;
    // 0 off, 1 to 3 strength
    @Element(required = false)
    public int Vibration = 2;
    @Element(required = false)
    public int Handshake = 0;
    @Element(required = false)
    public int FitnessDataTracking = 1;
    @Element(required = false)
    public int Biodata = 1;
    @Element(required = false)
    public int SleepMode = 0;
    @Element(required = false)
    public int ShakeToDismiss = 1;
    @Element(required = false)
    public int Pulse = 0;
    // 0 automatic, 1 12 hours, 2 24 hours
    @Element(required = false)
    public int ClockFormat = 0;
    // 0 slow, 1 normal, 2 fast
    @Element(required = false)
    public int ScrollingSpeed = 1;
    // 0 metric, 1 imperial
    @Element(required = false)
    public int DisplayUnit = 0;
    @Element(required = false)
    public int ClockReturn = 1;
    @Element(required = false)
    public int DND = 0;
    @Element(required = false)
    public int AlarmLight = 1;
    @Element(required = false)
    public int NotificationLight = 1;
    @Element(required = false)
    public int IncomingCallLight = 1;
    @Element(required = false)
    public int DoubleTapAction = 0;
    @Element(required = false)
    public int BlockIncomingCall = 0;
    @Element(required = false)
    public int BlockAlarm = 0;
    @Element(required = false)
    public int BlockAppNotification = 0;
    @Element(required = false)
    public int RemoteControl = 0;
    @Element(required = false)
    public int RemoteControlApp = 0;
    @Element(required = false)
    public int RemoteControlAction = 0;
    @Element(required = false)
    public int AutomaticSleepTracking = 1;
    @Element(required = false)
    public int AutomaticTimeSync = 1;
    // 0 turns the background sync off
    @Element(required = false)
    public int BackgroundSync = 1;
    @Element(required = false)
    public int WatchChime = 0;
    // 1 12 hours, 2 24 hours
    @Element(required = false)
    public int WatchTimeFormat = 1;

    /**
     * Held as a long, unlike the int settings, so its XML text must parse as a long.
     */
    @Element(required = false)
    public long LastSyncTime = 0;

    @Nullable
    @Element(required = false)
    public String SerialNumber = "";

    /**
     * It defaults to an empty string rather than null, so a new object equals any other whose
     * DeviceID was never set.
     */
    @Nullable
    @Element(required = false)
    public String DeviceID = "";

    @Nullable
    @Element(required = false)
    public String Model = "";

    /**
     * It starts with an empty list rather than null, so code that reads Alarms.List works even
     * when the XML has no Alarms element.
     */
    @Element(required = false)
    public Alarms Alarms = new Alarms();

    /**
     * The name is given because the field is lower case while the element is Menu; other code
     * reaches it through getMenu and setMenu.
     */
    @Element(name = "Menu", required = false)
    private Menu menu = new Menu();

    @Nullable
    @Element(name = "City", required = false)
    private City city;

    public NabuSettings() {
    }

    /**
     * The alarms of the band, each with its Index.
     */
    public static class Alarms {
        /**
         * Inline puts each Alarm element straight inside Alarms with no extra wrapper; a missing
         * list leaves the empty default in place.
         */
        @ElementList(entry = "Alarm", inline = true, required = false)
        public List<Alarm> List = new ArrayList<>();

        public Alarms() {
        }
    }

    public Menu getMenu() {
        return menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof answers false for null, and lets a subclass compare equal when its DeviceID
        // matches.
        if (!(o instanceof NabuSettings)) return false;

        NabuSettings that = (NabuSettings) o;
        // Two settings whose DeviceID is null are equal; an empty DeviceID equals only another
        // empty one.
        return DeviceID != null ? DeviceID.equals(that.DeviceID) : that.DeviceID == null;
    }

    @Override
    public int hashCode() {
        // This agrees with equals: a null DeviceID hashes to 0, and equal DeviceIDs give equal
        // hashes.
        return DeviceID != null ? DeviceID.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Menu and city are left out, and the alarms show only as a count, 0 when the list is
        // missing.
        return "NabuSettings{" +
                "DeviceID='" + DeviceID + '\'' +
                ", Model='" + Model + '\'' +
                ", SerialNumber='" + SerialNumber + '\'' +
                ", WristPlacement=" + WristPlacement +
                ", Brightness=" + Brightness +
                ", Gesture=" + Gesture +
                ", ScreenTimeOut=" + ScreenTimeOut +
                ", Vibration=" + Vibration +
                ", Handshake=" + Handshake +
                ", FitnessDataTracking=" + FitnessDataTracking +
                ", Biodata=" + Biodata +
                ", SleepMode=" + SleepMode +
                ", ShakeToDismiss=" + ShakeToDismiss +
                ", Pulse=" + Pulse +
                ", ClockFormat=" + ClockFormat +
                ", ScrollingSpeed=" + ScrollingSpeed +
                ", DisplayUnit=" + DisplayUnit +
                ", ClockReturn=" + ClockReturn +
                ", DND=" + DND +
                ", AlarmLight=" + AlarmLight +
                ", NotificationLight=" + NotificationLight +
                ", IncomingCallLight=" + IncomingCallLight +
                ", DoubleTapAction=" + DoubleTapAction +
                ", BlockIncomingCall=" + BlockIncomingCall +
                ", BlockAlarm=" + BlockAlarm +
                ", BlockAppNotification=" + BlockAppNotification +
                ", RemoteControl=" + RemoteControl +
                ", RemoteControlApp=" + RemoteControlApp +
                ", RemoteControlAction=" + RemoteControlAction +
                ", AutomaticSleepTracking=" + AutomaticSleepTracking +
                ", AutomaticTimeSync=" + AutomaticTimeSync +
                ", BackgroundSync=" + BackgroundSync +
                ", WatchChime=" + WatchChime +
                ", WatchTimeFormat=" + WatchTimeFormat +
                ", LastSyncTime=" + LastSyncTime +
                ", Alarms=" + (Alarms != null && Alarms.List != null ? Alarms.List.size() : 0) +
                '}';
    }
}
