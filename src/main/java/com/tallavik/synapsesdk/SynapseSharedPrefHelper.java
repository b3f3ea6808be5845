/*
 * Stores, reads and removes string values in one private preferences file, always reached through
 * SynapseSDK.AppContext, which must be set before any call.
 */
package com.tallavik.synapsesdk;

import android.content.Context;

/**
 * String values of the SDK kept in its own preferences file.
 */
class SynapseSharedPrefHelper
{
    private static final String PREFS = "synapse_sdk";

    static void saveData(String key, String value)
    {
        // commit() writes to storage before it returns; its boolean result is ignored here.
        SynapseSDK.AppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static String getStringData(String key)
    {
        return SynapseSDK.AppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    static void removeData(String key)
    {
        SynapseSDK.AppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).commit();
    }
}
