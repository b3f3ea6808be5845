/*
 * Stores and reads a few app settings through NabuPrefs under fixed keys: a ringing flag, a
 * fitness-upload flag, the current device UUID, and a user-agent string. storeUserAgent builds the
 * user agent and getUserAgent later returns it, so storeUserAgent has to run before the value is
 * first read.
 */
package com.tallavik.android.nabu.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tallavik.android.nabu.base.AppResources;
import com.tallavik.android.nabu.base.db.NabuPrefs;

import java.util.Locale;

public class AppPrefs {
    public static void setRinging(Context c, boolean val){
        NabuPrefs.setBoolean(c, "IS_RINGING", val);
    }

    public static void storeUserAgent(Context context){
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup fails, the version is empty, giving "AppName/ (Linux; Android
        // <release>; <MANUFACTURER> <model> Build/<incremental>)". The manufacturer is uppercased
        // with Locale.ENGLISH, so the result does not depend on the device language.
        String app_version = info != null ? info.versionName : "";
        String userAgent = context.getString(AppResources.StringIds.app_name) + "/" + app_version; 
        String userAgentEx = " (Linux; Android " + Build.VERSION.RELEASE + "; " +
                Build.MANUFACTURER.toUpperCase(Locale.ENGLISH) + " " + Build.MODEL +
                " Build/" + Build.VERSION.INCREMENTAL + ")"; 
        NabuPrefs.setString(context, "USER_AGENT", userAgent + userAgentEx);
    }
    
    public static String getUserAgent(Context context){
        return NabuPrefs.getString2(context, "USER_AGENT");
    }

    public static void setFitnessUploadStatus(Context context, boolean status){
        NabuPrefs.setBoolean(context, "FITNESS_UPLOAD_STATUS", status);
    }
    public static boolean isFitnessUploaded(Context context){
        return NabuPrefs.getBoolean2(context, "FITNESS_UPLOAD_STATUS");
    }
    
    public static void setCurrentUuid(Context context, String uuid) {
        NabuPrefs.setString(context, "CURRENT_UUID", uuid);
    }
    
    public static String getCurrentUuid(Context context) {
        return NabuPrefs.getString2(context, "CURRENT_UUID");
    }

    /**
     * Removes the key outright instead of storing an empty string.
     */
    public static void clearCurrentUuid(Context context) {
        NabuPrefs.remove(context, "CURRENT_UUID");
    }

}
