package com.tallavik.android.nabu.controller.utils;

import android.content.Context;

/**
 * Whether the app is in the foreground (one of its activities is started). Background work uses
 * it to decide whether it may keep the process alive or talk to the band unattended.
 */
public class WhiteListChecker {

    public static boolean isEnabled(Context context) {
        return ForegroundTracker.get(context).isForeground();
    }
}
