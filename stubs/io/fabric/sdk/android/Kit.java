/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (no registry serves Fabric): the base of the
 * kits handed to Fabric.with. Written for this app.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context context;

    /** Called by Fabric.with once the kit is started. */
    protected void onStart(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
