/*
 * Reports the operating system's name, release, default locale and CPU architecture as strings.
 */
package com.tallavik.synapsesdk;

import android.os.Build;

import java.util.Locale;

/**
 * Facts about the phone sent with a feedback report.
 */
class SystemInfo
{
    static String GetOsName()
    {
        return "Android";
    }

    static String GetOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    static String GetLocale()
    {
        // Locale.toString joins language and country with an underscore, as in en_US.
        return Locale.getDefault().toString();
    }

    static String GetArchitecture()
    {
        return System.getProperty("os.arch");
    }
}
