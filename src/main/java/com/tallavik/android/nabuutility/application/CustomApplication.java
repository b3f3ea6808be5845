/*
 * Boots app-wide services when the process starts and logs moves between foreground and
 * background. onCreate stores a user-agent string, sets up the request queue, crash reporting and
 * logging, and creates the BLE, server and notification task queues. It then registers this class
 * with ForegroundTracker, whose callbacks flip the inForeground flag.
 */
package com.tallavik.android.nabuutility.application;

import android.app.Application;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.network.RequestQueueManager;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabu.controller.tape.notification.NotificationTaskQueue;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskQueue;
import com.tallavik.android.nabu.controller.utils.ForegroundTracker;
import com.tallavik.android.nabuutility.prefs.UserAgentHelper;

import io.fabric.sdk.android.Fabric;

public class CustomApplication extends MultiDexApplication
        implements ForegroundTracker.Listener {
    /**
     * Starts false, so the first foreground callback logs a launch. The flag only suppresses
     * repeat log lines when the tracker reports the same state twice in a row.
     */
    boolean inForeground = false;
    private ForegroundTracker.Binding appLifecycleTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        UserAgentHelper.updateUserAgent(this);
         RequestQueueManager.getInstance().init(this);
        Fabric.with(this, new Crashlytics());

        Logger.init().setLogLevel(LogLevel.FULL);
        BLETaskQueue.create(this);
        ServerTaskQueue.getInstance(this);
        NotificationTaskQueue.getInstance(this);
        // The tracker must be initialized before get() is called on the next line, which relies on
        // it.
        ForegroundTracker.init((Application) this);
        appLifecycleTracker = ForegroundTracker.get(this).addListener(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the listener binding created in onCreate.
        appLifecycleTracker.unbind();
    }

    @Override
    public void onBecameForeground() {
        if (!inForeground)
            Logger.i("App launched in foreground");
        inForeground = true;
    }

    @Override
    public void onBecameBackground() {
        if (inForeground)
            Logger.i("App went to background");
        inForeground = false;
    }
}
