/*
 * Forwards log calls to android.util.Log, or to the orhanobut Logger for XML, only when the
 * package-visible enableLOG flag is true, and it starts false. Error-level string messages without
 * a throwable go through longInfo, which splits long text.
 */
package com.tallavik.synapsesdk;

import android.util.Log;

public class Logger
{
    static boolean enableLOG = false;
    public static void i(String tag, String msg)
    {
        if (enableLOG)
            Log.i(tag, Utility.buildString(msg));
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        if (enableLOG)
            Log.e(tag, Utility.buildString(msg), tr);
    }

    public static void xml(String tag, String xml)
    {
        if (enableLOG)
            com.orhanobut.logger.Logger.t(tag).xml(xml);
    }

    public static void e(String tag, String msg)
    {
        if (enableLOG)
            longInfo(tag, Utility.buildString(msg));
    }

    /**
     * Writes at error level in chunks of at most 4000 characters, recursing on the rest: 9000
     * characters become chunks of 4000, 4000 and 1000. Unlike the other methods it ignores
     * enableLOG.
     */
    public static void longInfo(String tag, String str)
    {
        if (str.length() > 4000)
        {
            Log.e(tag, str.substring(0, 4000));
            longInfo(tag, str.substring(4000));
        } else
            Log.e(tag, str);
    }

    public static void e(String TAG, boolean msg)
    {
        if (enableLOG)
        {
            Log.e(TAG, Utility.buildString("" + msg));
        }
    }

    public static void e(String TAG, int msg)
    {
        if (enableLOG)
            Log.e(TAG, Utility.buildString(msg));
    }

    public static void d(String tag, String msg)
    {
        if (enableLOG)
            Log.d(tag, Utility.buildString(msg));
    }

    public static void e(String msg)
    {
        if (enableLOG)
            Log.e("LOG", Utility.buildString(msg));
    }

    public static void e(int msg)
    {
        if (enableLOG)
            Log.e("LOG", Utility.buildString(msg));
    }
}
