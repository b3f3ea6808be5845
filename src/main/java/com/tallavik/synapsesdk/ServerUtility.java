/*
 * Builds the User-Agent value sent with requests, and the header sets that carry it.
 * setUserAgentInfo must run first, at init, because it stores the app version and device details
 * in shared preferences. getUserAgent later reads them back and assembles the string.
 */
package com.tallavik.synapsesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Headers;

public class ServerUtility
{

    public static Headers getFormHeaders()
    {
        Headers.Builder okHeaders = new Headers.Builder();
        okHeaders.add("CONTENT_TYPE", "application/x-www-form-urlencoded");
        okHeaders.add("USER_AGENT", getUserAgent());
        return okHeaders.build();
    }

    /**
     * Adds or replaces the USER_AGENT entry, creating a new map when given null, and returns the
     * map it wrote to.
     */
    public static Map<String, String> getUserAgentHeader(Map<String, String> headerMap)
    {
        if (headerMap == null)
            headerMap = new HashMap<>();
        headerMap.put("USER_AGENT", getUserAgent());
        return headerMap;
    }

    /**
     * This is for setting user agent during init stage
     */
    public static void setUserAgentInfo()
    {
        PackageInfo info = null;

        final Context appContext = SynapseSDK.AppContext;
        try
        {
            info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Stored as a prefixed label plus the app's version name, with nothing after the slash
        // when package info cannot be read.
        SynapseSharedPrefHelper.saveData("NABU_UTILITY_VERSION", "NabuUtility/" + (info == null ? "" : info.versionName));
        SynapseSharedPrefHelper.saveData("OS_VERSION", Build.VERSION.RELEASE);
        SynapseSharedPrefHelper.saveData("DEVICE_MANUFACTURER", Build.MANUFACTURER);
        SynapseSharedPrefHelper.saveData("DEVICE_MODEL", Build.MODEL);
        SynapseSharedPrefHelper.saveData("DEVICE_BUILD", Build.VERSION.INCREMENTAL);

    }

    public static String getUserAgent()
    {
        StringBuilder userAgent = new StringBuilder();

        try
        {
            String utilityVersion = SynapseSharedPrefHelper.getStringData("NABU_UTILITY_VERSION");
            String osVersion = SynapseSharedPrefHelper.getStringData("OS_VERSION");
            String deviceManufacturer = SynapseSharedPrefHelper.getStringData("DEVICE_MANUFACTURER");
            String deviceModel = SynapseSharedPrefHelper.getStringData("DEVICE_MODEL");
            String deviceBuild = SynapseSharedPrefHelper.getStringData("DEVICE_BUILD");

            // Produces a string shaped like "label/1.2 (Linux; Android 13; MAKER model
            // Build/inc)", with the manufacturer upper-cased using the English locale. If any step
            // throws, whatever was appended before it is returned, possibly an empty string.
            userAgent.append(utilityVersion)
                    .append(" (Linux; Android ").append(osVersion)
                    .append("; ").append(deviceManufacturer.toUpperCase(Locale.ENGLISH))
                    .append(" ").append(deviceModel)
                    .append(" Build/").append(deviceBuild).append(")");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return userAgent.toString();
    }
}
