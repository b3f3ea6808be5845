/*
 * Static helpers that remove, write and read strings in the private SharedPreferences file named
 * by prefsName.
 */
package com.tallavik.android.nabu.controller.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SleepPrefs {


    private static String prefsName = "sleep_shared_prefs";

    public static void removeValue(Context context, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        // commit writes synchronously before returning; its success flag is ignored.
        editor.commit();
    }

    public static void putString(Context context, String key, String value)
    {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // Same synchronous commit as in removeValue.
        editor.commit();
    }

    public static String getString3(Context context, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing key reads as an empty string.
        return prefs.getString(key, "");
    }
}
