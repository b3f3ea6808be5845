package com.tallavik.standin.band;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone side for tests with the stand-in band (stubs/com/tallavik/standin/band/StandInBand):
 * Bluetooth LE on and permitted, and the services the app starts run as the system runs them (one
 * instance per class, created on the first start, destroyed once it stops).
 */
public final class BandPhone {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final java.util.List<String> started = new java.util.ArrayList<>();
    private static final Map<String, Integer> lastStartId = new HashMap<>();
    private static Application owner;
    private static int startId;

    private BandPhone() {
    }

    /**
     * As a new app process starts: forgets the singletons that hold an earlier test's application,
     * database or task queue, and the services it left running; then makes the BLE task queue anew.
     */
    public static void newProcess() {
        for (ServiceController<? extends Service> c : running.values()) {
            c.destroy();
        }
        running.clear();
        started.clear();
        owner = RuntimeEnvironment.getApplication();
        String[][] singletons = {
                {"com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue", "instance"},
                {"com.tallavik.android.nabu.controller.models.PairingManager", "instance"},
                {"com.tallavik.android.nabu.controller.tape.ble.BleCommandSender", "instance"},
                {"com.tallavik.android.nabu.base.db.nabudata.NabuDataHelper", "instance"},
                {"com.tallavik.android.nabu.base.db.nabudata.FitnessDao", "instance"},
                {"com.tallavik.android.nabu.base.db.nabudata.InvalidFitnessDao", "instance"},
                {"com.tallavik.android.nabu.base.db.nabudata.MergeFitnessDao", "instance"},
                {"com.tallavik.android.nabu.base.db.nabudata.DynamicIconDao", "instance"},
                {"com.tallavik.android.nabu.base.db.dao.ServerDataHelper", "instance"},
                {"com.tallavik.android.nabu.base.db.dao.ServerFitnessDao", "instance"},
                {"com.tallavik.android.nabu.base.db.dao.OutstandingFitnessDao", "instance"},
                {"com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao", "instance"},
                {"com.tallavik.android.nabu.base.db.dao.SleepDetailsDao", "instance"},
                {"com.tallavik.android.nabu.base.db.dao.SleepHistoryDao", "instance"},
                {"com.tallavik.android.nabu.base.db.sqlite.IconDbHelper", "instance"},
                {"com.tallavik.android.nabu.base.db.AvroStore", "instance"},
                {"com.tallavik.android.nabu.controller.database.DatabaseProvider", "ourInstance"},
                {"com.tallavik.android.nabu.controller.database.ServiceProvider", "ourInstance"}};
        try {
            for (String[] f : singletons) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field bus = EventBusWrapper.class.getDeclaredField("instance");
            bus.setAccessible(true);
            bus.set(null, new EventBusWrapper());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BLETaskQueue.create(RuntimeEnvironment.getApplication());
    }

    /** A phone with Bluetooth LE, switched on, with the Bluetooth and location permissions granted. */
    public static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Runs the main looper in steps of 50 ms fake time (up to the given time), letting background
     * threads work between the steps and running the services the app starts, until done holds.
     * Returns whether it held.
     */
    public static boolean runUntil(long fakeMillis, BooleanSupplier done) {
        for (long t = 0; t <= fakeMillis; t += 50) {
            runServices();
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            awaitBackground();
        }
        runServices();
        return done.getAsBoolean();
    }

    /**
     * Lets the app's background threads (the event bus's and AsyncTask's pools) finish what they
     * are running before fake time goes on, as they would within 50 ms on a phone, so that a loaded
     * machine does not run the app's timeouts early; at most 2 s of real time. A pool thread that
     * waits (for its next task, or for the main thread) is not busy.
     */
    private static void awaitBackground() {
        long end = System.currentTimeMillis() + 2000;
        do {
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();   // what they hand to the main thread, at the same fake time
        } while (backgroundBusy() && System.currentTimeMillis() < end);
    }

    private static boolean backgroundBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Thread.State state = t.getState();
            if (t != Thread.currentThread() && (t.getName().startsWith("pool-") || t.getName().startsWith("AsyncTask #"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /** The simple names of the services started so far (since newProcess), in start order. */
    public static java.util.List<String> started() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String name : started) {
            names.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return names;
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = running.get(type.getName());
        return c == null ? null : (T) c.get();
    }

    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            running.clear();
            started.clear();
        }
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent stop = shadowApp.getNextStoppedService(); stop != null; stop = shadowApp.getNextStoppedService()) {
            ServiceController<? extends Service> c = running.remove(stop.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        for (Intent start = shadowApp.getNextStartedService(); start != null; start = shadowApp.getNextStartedService()) {
            String name = start.getComponent().getClassName();
            started.add(name);
            ServiceController<? extends Service> c = running.get(name);
            if (c == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    c = Robolectric.buildService(type, start).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, c);
            }
            c.withIntent(start).startCommand(0, ++startId);
            lastStartId.put(name, startId);
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new HashMap<>(running).entrySet()) {
            // as on a phone, stopSelf(id) stops the service only when id is its latest start (an
            // IntentService that finishes one intent while another waits runs on)
            org.robolectric.shadows.ShadowService shadow = shadowOf(e.getValue().get());
            int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartId.get(e.getKey()))) {
                running.remove(e.getKey());
                e.getValue().destroy();
            }
        }
    }

    /**
     * The selected band, paired earlier with the signed-in user's key, is switched on in range and
     * a sync starts as the app starts one: returns the band once the sync has connected to it,
     * authenticated it (its address is pending) and has asked for its data (0x70), with nothing
     * left in the BLE queue.
     */
    public static StandInBand synced(Context context, StandInBand band) {
        String token = ServiceLocator.getInstance().getAccountApi().getSessionToken(context);
        band.ownedBy(UuidEncoder.getInstance().deriveKey(token)).switchOn();
        PairedBand.sync(context, band);
        return band;
    }
}
