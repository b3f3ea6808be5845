/*
 * Counts started activities through the Application's lifecycle callbacks, which are registered
 * once by init, or lazily by get. The count drives isForeground. It also fires the Listener
 * callbacks, but only when it moves from 0 to 1 or from 1 to 0. Listeners join through addListener
 * and leave through the Binding it returns.
 */
package com.tallavik.android.nabu.controller.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether any of the app's activities is started, and tells listeners when the app comes
 * to the foreground (first activity started) or goes to the background (last one stopped).
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /** Returned by addListener; unbind() removes the listener again. */
    public interface Binding {
        void unbind();
    }

    private static ForegroundTracker instance;

    /**
     * Copy-on-write, so a listener may unbind itself or others while the loops below run; each
     * loop walks the snapshot taken when it began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * A count, not a flag: moving between two activities starts the new one before the old one
     * stops, so the count goes 1, 2, 1 and no background callback fires.
     */
    private int startedActivities = 0;

    /**
     * Registers the callbacks only on the first call, so activities are never counted twice; later
     * calls return the same instance.
     */
    public static ForegroundTracker init(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Falls back to init when the application context is the Application; otherwise throws.
     */
    public static ForegroundTracker get(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                init((Application) appContext);
            } else {
                throw new IllegalStateException("ForegroundTracker is not initialised");
            }
        }
        return instance;
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    public Binding addListener(final Listener listener) {
        listeners.add(listener);
        return new Binding() {
            @Override
            public void unbind() {
                listeners.remove(listener);
            }
        };
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before the tracker was registered stops without ever being counted;
        // this guard keeps the count from going below zero.
        if (startedActivities > 0) {
            startedActivities--;
            if (startedActivities == 0) {
                for (Listener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
