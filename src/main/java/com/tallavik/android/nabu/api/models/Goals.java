/*
 * Holds the user's daily activity targets exchanged as JSON, with built-in default values. The
 * main goal is kept as an int constant but travels in JSON as a string, and setMainGoal and
 * getMainGoal translate between the two forms. The static GOAL_* limits are not checked anywhere
 * in this class.
 */
package com.tallavik.android.nabu.api.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Goals {
    public static final int GOAL_MIN_VALUE = 1;
    public static final int GOAL_MAX_VALUE = 999999;
    public static final int GOAL_MAX_ACTIVE_MINUTES = 1440;
    public static final float GOAL_MAX_DISTANCE_IMPERIAL = 621.36f;
    public static final float GOAL_MAX_DISTANCE = 999.99f;

    /**
     * These initial values remain whenever a JSON response leaves the matching key out.
     */
    @JsonProperty("step")
    public int steps = 10000;
    @JsonProperty("distance")
    public float distance = 8050;
    @JsonProperty("calorie")
    public int calories = 2000;
    @JsonProperty("active_minute")
    public int activeMinutes = 30;
    /**
     * Holds one of the MAIN_GOAL_* constants (1 to 4).
     */
    public int mainGoal = MAIN_GOAL_STEP;
    public static final int MAIN_GOAL_STEP = 1;
    public static final int MAIN_GOAL_DISTANCE = 2;
    public static final int MAIN_GOAL_CALORIES = 3;
    public static final int MAIN_GOAL_ACTIVE_MINUTES = 4;

    @JsonProperty("main_goal")
    public void setMainGoal(String value) {
        // A null or unknown string leaves mainGoal unchanged, since TextUtils.equals is null-safe
        // and no branch matches; e.g. "calorie" sets 3, while "calories" changes nothing.
        if (TextUtils.equals(value, "step"))
            mainGoal = MAIN_GOAL_STEP;
        else if (TextUtils.equals(value, "distance"))
            mainGoal = MAIN_GOAL_DISTANCE;
        else if (TextUtils.equals(value, "calorie"))
            mainGoal = MAIN_GOAL_CALORIES;
        else if (TextUtils.equals(value, "active_minute"))
            mainGoal = MAIN_GOAL_ACTIVE_MINUTES;
    }

    @JsonProperty("main_goal")
    public String getMainGoal() {
        // Any int outside 1 to 4 serializes as "step", because value starts as "step" and no case
        // overwrites it; e.g. mainGoal 7 gives "step".
        String value = "step";
        switch (mainGoal) {
            case MAIN_GOAL_STEP:
                value = "step";
                break;
            case MAIN_GOAL_DISTANCE:
                value = "distance";
                break;
            case MAIN_GOAL_CALORIES:
                value = "calorie";
                break;
            case MAIN_GOAL_ACTIVE_MINUTES:
                value = "active_minute";
                break;
        }
        return value;
    }

    @Override
    public String toString() {
        return "Goals [steps=" + steps + ", distance=" + distance
                + ", calories=" + calories + ", activeMinutes="
                + activeMinutes + ", mainGoal=" + mainGoal + "]";
    }
}
