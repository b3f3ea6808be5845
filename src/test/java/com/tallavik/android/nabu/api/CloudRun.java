package com.tallavik.android.nabu.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.tallavik.android.nabu.controller.tape.server.ServerTaskQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** For the cloud-data tests: runs a service as the system would on a start intent, and waits for network replies. */
public final class CloudRun {
    private CloudRun() {
    }

    /**
     * Forgets the app's process-wide database, store and server-queue singletons that a previous
     * test left (they hold that test's context and closed databases), as a new app process would.
     */
    public static void newProcess() {
        String[] types = {"base.db.dao.ServerDataHelper", "base.db.dao.FitnessHistoryDao", "base.db.dao.SleepHistoryDao",
                "base.db.dao.ServerFitnessDao", "base.db.dao.SleepDetailsDao", "base.db.dao.OutstandingFitnessDao",
                "base.db.nabudata.NabuDataHelper", "base.db.nabudata.FitnessDao", "base.db.nabudata.InvalidFitnessDao",
                "base.db.nabudata.MergeFitnessDao", "base.db.nabudata.DynamicIconDao", "base.db.sqlite.IconDbHelper",
                "base.db.AvroStore", "base.util.FileCache", "controller.tape.server.ServerTaskQueue"};
        try {
            for (String type : types) {
                java.lang.reflect.Field field = Class.forName("com.tallavik.android.nabu." + type).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ServerTaskQueue.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Creates the intent's service and delivers the intent to it. */
    public static <T extends Service> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Service> T start(Class<T> type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Runs the main looper (network replies, AsyncTask results) until done holds; 15 s at most. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The services asked to start since the last call, in order (started too with run = true); their class names. */
    public static java.util.List<String> requested(boolean run) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
            if (run) {
                start(i);
            }
        }
        return names;
    }
}
