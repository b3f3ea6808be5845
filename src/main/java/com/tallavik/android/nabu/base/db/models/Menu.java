/*
 * Converts band menu screens between Simple XML and the byte order sent to the band. Each of the
 * seven maps holds entries keyed by an Order slot number; a value of "1" means shown and any other
 * value means hidden. getMenuOrder walks slots 0 to 7 and asks getItem which screen, if any, sits
 * in each one. setDefaultMenu fills slots 1 to 7, so slot 0 stays empty.
 */
package com.tallavik.android.nabu.base.db.models;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.ElementMap;

public class Menu implements Comparable<Menu> {
    /**
     * Inline maps serialise as repeated elements of the entry name, each with its slot number in
     * an Order attribute and its shown flag as the text.
     */
    @ElementMap(entry = "Clock", key = "Order", attribute = true, inline = true, required = false)
    private Map<String, String> Clock = new HashMap<>();

    @ElementMap(entry = "Distance", key = "Order", attribute = true, inline = true, required = false)
    private Map<String, String> Distance = new HashMap<>();

    @ElementMap(entry = "Steps", key = "Order", attribute = true, inline = true, required = false)
    private Map<String, String> Steps = new HashMap<>();

    /**
     * The name attribute, not the field name, sets the XML element here: Calories reads
     * BurnCalories and Active reads ActiveMinutes. Changing these strings changes which elements
     * load.
     */
    @ElementMap(entry = "BurnCalories", key = "Order", name = "BurnCalories", attribute = true, inline = true, required = false)
    private Map<String, String> Calories = new HashMap<>();

    @ElementMap(entry = "ActiveMinutes", key = "Order", name = "ActiveMinutes", attribute = true, inline = true, required = false)
    private Map<String, String> Active = new HashMap<>();

    @ElementMap(entry = "Stopwatch", key = "Order", attribute = true, inline = true, required = false)
    private Map<String, String> Stopwatch = new HashMap<>();

    @ElementMap(entry = "Remotecontrol", key = "Order", attribute = true, inline = true, required = false)
    private Map<String, String> RemoteControl = new HashMap<>();

    public Menu() {
    }

    /**
     * Returns eight bytes, one per slot 0 to 7. Each byte is a screen code 1 to 7, or 0 when the
     * slot is empty or its screen is hidden. Example: after setDefaultMenu(false) the result is
     * 0,1,2,3,4,5,0,0.
     */
    public byte[] getMenuOrder() {
        byte[] order = new byte[8];
        for (int i = 0; i < order.length; i++) {
            order[i] = getItem(i);
        }

        return order;
    }

    /**
     * Passing hasReadClock as true hides the clock by storing "0". Entries go in with put, so
     * existing values for slots 1 to 7 are overwritten and other keys stay.
     */
    public void setDefaultMenu(boolean hasReadClock) {
        // Clock
        Clock.put("1", hasReadClock ? "0" : "1");

        // Steps
        Steps.put("2", "1");

        // Distance
        Distance.put("3", "1");

        // BurnCalories
        Calories.put("4", "1");

        // ActiveMinutes
        Active.put("5", "1");

        // Stopwatch
        Stopwatch.put("6", "0");

        // Remote Control
        RemoteControl.put("7", "0");
    }

    /**
     * Checks the maps in a fixed order, Clock first and RemoteControl last, so if two screens
     * claim the same slot the earlier map wins. Values are matched to "1" with equalsIgnoreCase,
     * so a null value in a map throws NullPointerException.
     */
    private byte getItem(int i) {
        byte result = 0;
        String key = String.valueOf(i);

        if (Clock.containsKey(key)) {
            result = (byte) (Clock.get(key).equalsIgnoreCase("1") ? 1 : 0);
        } else if (Steps.containsKey(key)) {
            result = (byte) (Steps.get(key).equalsIgnoreCase("1") ? 2 : 0);
        } else if (Distance.containsKey(key)) {
            result = (byte) (Distance.get(key).equalsIgnoreCase("1") ? 3 : 0);
        } else if (Calories.containsKey(key)) {
            result = (byte) (Calories.get(key).equalsIgnoreCase("1") ? 4 : 0);
        } else if (Active.containsKey(key)) {
            result = (byte) (Active.get(key).equalsIgnoreCase("1") ? 5 : 0);
        } else if (Stopwatch.containsKey(key)) {
            result = (byte) (Stopwatch.get(key).equalsIgnoreCase("1") ? 6 : 0);
        } else if (RemoteControl.containsKey(key)) {
            result = (byte) (RemoteControl.get(key).equalsIgnoreCase("1") ? 7 : 0);
        }

        return result;
    }

    public Map<String, String> getClock() {
        return Clock;
    }

    /**
     * Each setter replaces the whole map. Passing null makes getItem throw when it reaches that
     * map.
     */
    public void setClock(Map<String, String> clock) {
        Clock = clock;
    }

    public Map<String, String> getDistance() {
        return Distance;
    }

    public void setDistance(Map<String, String> distance) {
        Distance = distance;
    }

    public Map<String, String> getSteps() {
        return Steps;
    }

    public void setSteps(Map<String, String> steps) {
        Steps = steps;
    }

    public Map<String, String> getCalories() {
        return Calories;
    }

    public void setCalories(Map<String, String> calories) {
        Calories = calories;
    }

    public Map<String, String> getActive() {
        return Active;
    }

    public void setActive(Map<String, String> active) {
        Active = active;
    }

    /**
     * Delegates to Object.equals, so two menus are equal only when they are the same instance.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * Returns 0 for every pair, so all menus sort as equal.
     */
    @Override
    public int compareTo(Menu another) {
        return 0;
    }

    public Map<String, String> getRemoteControl() {
        return RemoteControl;
    }

    public void setRemoteControl(Map<String, String> remoteControl) {
        RemoteControl = remoteControl;
    }

    public Map<String, String> getStopwatch() {
        return Stopwatch;
    }

    public void setStopwatch(Map<String, String> stopwatch) {
        Stopwatch = stopwatch;
    }
}
