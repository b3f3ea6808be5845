/*
 * Builds an HTTP user-agent string from the app name, version and device build data. It stores the
 * string under the "USER_AGENT" preference from a background AsyncTask, so the value is written
 * some time after updateUserAgent returns.
 */
package com.tallavik.android.nabuutility.prefs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabuutility.R;

import java.util.Locale;

public class UserAgentHelper {
    /**
     * Produces a string such as "Name/1.0 (Linux; Android 10; MAKER Model Build/id)". If package
     * info cannot be read, the version part is empty.
     */
    private static String buildUserAgent(Context context) {
        PackageInfo pInfo = null;
        String versionName = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pInfo != null)
            versionName = pInfo.versionName;
        String nameAndVersion = context.getResources().getString(R.string.app_name) + "/" + versionName;
        String osVer = Build.VERSION.RELEASE;
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String firmwareId = Build.VERSION.INCREMENTAL;

        return nameAndVersion + " (Linux; Android " + osVer + "; " + deviceManufacturer.toUpperCase(Locale.ENGLISH) + " " + deviceModel + " Build/" + firmwareId + ")";
    }

    public static void updateUserAgent(Context context) {
        new UserAgentTask().execute(context);
    }

    /**
     * Uses only the first Context passed to execute.
     */
    private static class UserAgentTask extends AsyncTask<Context, Integer, Void> {
        @Override
        protected Void doInBackground(Context... contexts) {
            String userAgent = buildUserAgent(contexts[0]);
            NabuPrefs.setString(contexts[0], "USER_AGENT", userAgent);
            return null;
        }
    }
}
