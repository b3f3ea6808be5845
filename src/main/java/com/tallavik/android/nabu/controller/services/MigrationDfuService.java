/*
 * Nordic DFU service whose progress notification opens the migration activity. That activity is
 * found by reflection as the package name plus a fixed suffix; if the class is missing, the error
 * is printed and null is returned.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class MigrationDfuService extends DfuBaseService {

    boolean started = false;
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        Class clss = null;
        try {
            clss = Class.forName(this.getPackageName() + ".views.nabux_migration.ActivityNabuXMigration");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return clss;
    }
}
