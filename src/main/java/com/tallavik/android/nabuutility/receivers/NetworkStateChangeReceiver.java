/*
 * Reacts to connectivity changes by posting CountHolder 1 when connected and 0 when not. While
 * connected, it runs work flagged in NabuPrefs: the time-zone report, the upload of pending
 * handshakes and a database resync. Fitness upload and cached-data migration run only when more
 * than 60000 ms have passed since the stored LAST_CONNECTION_STATUS. That timestamp is set to now
 * on every connected broadcast.
 */
package com.tallavik.android.nabuutility.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.models.MigrateStatus;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.CountHolder;
import com.tallavik.android.nabu.controller.services.FitnessUploadService;
import com.tallavik.android.nabu.controller.services.TimeZoneChangedReportService;
import com.tallavik.android.nabu.controller.services.UploadPendingHandshakeService;
import com.tallavik.android.nabu.controller.utils.DeviceDataUtils;

public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (CommonUtils.isNetworkConnected(context)) {
            EventBusWrapper.getInstance().postEvent(new CountHolder(1));
            // TimeZoneChangeReceiver sets this flag, so the report service starts on each
            // connection while the flag remains true.
            if (NabuPrefs.getBoolean2(context, "IS_TIME_ZONE_CHANGED"))
                context.startService(new Intent(context, TimeZoneChangedReportService.class));
            if (!TextUtils.isEmpty(NabuPrefs.getString2(context, "Hand_SHAKE_LIST")))
                context.startService(new Intent(context, UploadPendingHandshakeService.class));
            if (NabuPrefs.getBoolean2(context, "INVALIDATE_DB_DATA")) {
                DeviceDataUtils.syncWithServer(context);
                // Cleared right after the sync call so later connections do not repeat it.
                NabuPrefs.setBoolean(context, "INVALIDATE_DB_DATA", false);
            }
            // Upload fitness data when more than a minute passed since the last connection
            if (System.currentTimeMillis() - NabuPrefs.getLong2(context, "LAST_CONNECTION_STATUS") > 60000L) {
                context.startService(new Intent(context, FitnessUploadService.class));
                if (NabuPrefs.getBoolean2(context, "CACHED_DATA_MIGRATION")) {
                    ServiceLocator.getInstance().getServiceProvider().getMigrateRequester().migrateNabux(context, new Callback<MigrateStatus>() {
                        @Override
                        public void onSuccess(MigrateStatus result) {
                            if (result != null) {
                                Logger.d("NetworkStateChangeReceiver: Data migration successful: " + result.status + "("
                                        + result.code + ")");
                                // Cleared only on a non-null success. onError leaves the flag set,
                                // so a later connection retries the migration.
                                NabuPrefs.setBoolean(context, "CACHED_DATA_MIGRATION", false);

                                // on code 9004, schedule the migrated data download 10 hours later
                                if (result.code == 9004)
                                    NabuPrefs.setLong(context, "DOWNLOAD_MIGRATED_DATA", System.currentTimeMillis() + 36000000L);
                            }
                        }

                        @Override
                        public void onError(String message) {
                            Logger.d("NetworkStateChangeReceiver: Data migration failed" + message);
                        }
                    });
                }
            }
            // Updated on every connected broadcast, including those that skipped the upload, so
            // each one restarts the 60000 ms window.
            NabuPrefs.setLong(context, "LAST_CONNECTION_STATUS", System.currentTimeMillis());
        } else {
            EventBusWrapper.getInstance().postEvent(new CountHolder(0));
        }
    }
}
