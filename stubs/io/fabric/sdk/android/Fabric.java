/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (no registry serves Fabric): keeps the kits
 * handed to with() and starts each once. Plain stand-in, no network. Written for this app.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {

    private static final Map<Class<?>, Kit> kits = new LinkedHashMap<>();

    public static synchronized void with(Context context, Kit... newKits) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Kit kit : newKits) {
            if (!kits.containsKey(kit.getClass())) {
                kits.put(kit.getClass(), kit);
                kit.onStart(app);
            }
        }
    }
}
