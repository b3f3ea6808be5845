/*
 * Reads and writes single typed values in one private SharedPreferences file named by PREFS_NAME,
 * which every method here shares. Each setter commits its change synchronously on the calling
 * thread. setString, setBoolean, setFloat, setInt and getBoolean2 do nothing or return false for a
 * null context, while remove, setLong and the other getters use the context directly. Getters
 * return fixed defaults for missing keys: "" for strings, false for booleans and -1 for float, int
 * and long, so a stored -1 cannot be told apart from a missing key.
 */
package com.tallavik.android.nabu.base.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class NabuPrefs {
    /**
     * All keys written by this class share this one preferences file, so key names must be unique
     * across every type.
     */
    private static String PREFS_NAME = "nabu_1_5_shared_prefs";

    public static void remove(Context Ctx, String key) {
        SharedPreferences mysharedpreferences;
        mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = mysharedpreferences.edit();
        editor.remove(key);
        // commit writes to disk before returning, and its boolean result is ignored.
        editor.commit();
    }

    public static void setString(Context Ctx, String key, String value) {

        // A null context makes the call a silent no-op instead of a crash.
        if (null != Ctx) {
            SharedPreferences mysharedpreferences;
            mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = mysharedpreferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static void setBoolean(Context Ctx, String key, boolean value) {

        if (null != Ctx) {
            SharedPreferences mysharedpreferences;
            mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = mysharedpreferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public static void setFloat(Context Ctx, String key, float value) {

        if (null != Ctx) {
            SharedPreferences mysharedpreferences;
            mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = mysharedpreferences.edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    public static void setInt(Context Ctx, String key, int value) {

        if (null != Ctx) {
            SharedPreferences mysharedpreferences;
            mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = mysharedpreferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static void setLong(Context Ctx, String key, long value) {

        // Unlike most other setters there is no null check, so a null context throws here.
        SharedPreferences mysharedpreferences;
        mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = mysharedpreferences.edit();
        editor.putLong(key, value);
        editor.commit();

    }

    public static String getString2(Context Ctx, String key) {
        SharedPreferences mysharedpreferences;
        mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields the empty string, never null.
        String value = mysharedpreferences.getString(key, "");
        return value;
    }

    public static boolean getBoolean2(Context Ctx, String key) {

        if (null != Ctx) {
            SharedPreferences mysharedpreferences;
            mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean value = mysharedpreferences.getBoolean(key, false);
            return value;
        }
        // A null context gives the same false as a missing key.
        return false;
    }

    public static float getFloat2(Context Ctx, String key) {
        SharedPreferences mysharedpreferences;
        mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // For example, a key never set returns -1.0f.
        float value = mysharedpreferences.getFloat(key, -1);
        return value;
    }

    public static int getInt2(Context Ctx, String key) {
        SharedPreferences mysharedpreferences;
        mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int value = mysharedpreferences.getInt(key, -1);
        return value;
    }

    public static long getLong2(Context Ctx, String key) {
        SharedPreferences mysharedpreferences;
        mysharedpreferences = Ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long value = mysharedpreferences.getLong(key, -1);
        return value;
    }

}
