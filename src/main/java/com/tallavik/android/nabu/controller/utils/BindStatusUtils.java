/*
 * Keeps a bound flag in the app's default shared preferences under "bind_flag", stored as "ok" or
 * "not". Reading is case-insensitive, and a missing key counts as not bound.
 */
package com.tallavik.android.nabu.controller.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BindStatusUtils {
    public static boolean isBound(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return "ok".equalsIgnoreCase(prefs.getString("bind_flag", ""));
    }

    public static void setBound(Context context, boolean enable) {
        final String value = enable ? "ok" : "not";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("bind_flag", value);
        // commit writes synchronously before returning, and its boolean success result is ignored.
        editor.commit();
    }
}
