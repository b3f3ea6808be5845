/*
 * Keeps two long values, one for fitness and one for sleep, under fixed keys in a private
 * SharedPreferences file named "UserPref", separate from the file that NabuPrefs uses. Setters
 * commit synchronously, and getters return 0 when a value was never stored.
 */
package com.tallavik.android.nabu.base.db;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerCallPrefs {

    public static void setFitnessServerCall(Context context, long value) {
        SharedPreferences userPref = context.getSharedPreferences("UserPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPref.edit();
        editor.putLong("IS_FITNESS_SERVER_CALL_NEEDED", value);
        editor.commit();
    }

    public static long getFitnessServerCall(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("UserPref", Context.MODE_PRIVATE);
        // 0L is returned when the key is absent, so a stored 0 looks the same as never set.
        return userPref.getLong("IS_FITNESS_SERVER_CALL_NEEDED", 0L);
    }

    public static void setSleepServerCall(Context context, long value) {
        SharedPreferences userPref = context.getSharedPreferences("UserPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPref.edit();
        editor.putLong("IS_SLEEP_SERVER_CALL_NEEDED", value);
        editor.commit();
    }

    public static long getSleepServerCall(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("UserPref", Context.MODE_PRIVATE);
        return userPref.getLong("IS_SLEEP_SERVER_CALL_NEEDED", 0L);
    }
}
