/*
 * Runs on each sync alarm and, while a device is selected, drives periodic background work. It
 * first either refreshes the login and then starts SyncService, or starts SyncService directly. It
 * then throttles the outstanding-fitness processing service and requests migrated server data once
 * it is due. Timestamps kept in NabuPrefs decide whether each step runs. With no selected device,
 * the alarm is cancelled so it stops firing. A failed auto-login posts a TripleString event,
 * cancels the alarm and may end the process.
 */
package com.tallavik.android.nabuutility.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.models.MigrateStatus;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.TripleString;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.OutstandingFitnessDetailProcessService;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tasks.AuthCallback;
import com.tallavik.android.nabu.controller.tasks.AutoLoginTask;
import com.tallavik.android.nabu.controller.utils.DeviceDataUtils;
import com.tallavik.android.nabu.controller.utils.NotificationHelper;
import com.tallavik.android.nabu.controller.utils.WhiteListChecker;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        PairingManager pairingManager = PairingManager.getInstance();
        if (pairingManager.getSelectedDevice(context) != null) {
            long lastTry = NabuPrefs.getLong2(context, "LAST_TRY_AUTO_LOGIN_TIMESTAMP");
            // Set before any branch, so it is true after every alarm that finds a selected device.
            NabuPrefs.setBoolean(context, "NEED_RETRY_CONNECTION", true);
            // Auto-login is tried only when online and when more than 2,400,000 ms (40 minutes)
            // have passed since the stored last try; for example, a last try 30 minutes ago skips
            // login and starts SyncService directly.
            if (CommonUtils.isNetworkConnected(context) && System.currentTimeMillis() - lastTry > 2400000L) {
                // The task holds the context through a WeakReference, so the pending login does
                // not keep the receiver's context reachable.
                AutoLoginTask autoLoginTask = new AutoLoginTask(new WeakReference<Context>(context), new AuthCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.d("Sync: Start Sync Service from Alarm Receiver");
                        // On this path sync starts only after the login succeeds.
                        context.startService(new Intent(context, SyncService.class));
                    }

                    @Override
                    public void onError(String error) {
                        String userId = "", deviceId = "";
                        // An error containing the registration key is split on commas and its
                        // second field is taken as the user id; for example, "<registration
                        // key>,123" gives userId "123".
                        if (!TextUtils.isEmpty(error) && error.contains(PrefKeys.registrationKey)) {
                            userId = error.split(",")[1];
                            // The device id is the first email login's Login value, and stays
                            // empty when there is no user data or no email login.
                            UserDataV7 userDataV7 = PairingManager.getInstance().getUserData(context);
                            if (userDataV7 != null && userDataV7.GetEmailLoginCount() > 0)
                                deviceId = userDataV7.GetEmailLogin(0).Login;
                        }
                        // Listeners receive the raw error with the extracted ids, both of which
                        // are empty unless the error contained the registration key.
                        EventBusWrapper.getInstance().postEvent(new TripleString(error, userId, deviceId));
                        // Cancelling the alarm stops further attempts until something schedules it
                        // again.
                        AppUtils.cancelSyncAlarm(context);
                        try {
                            // With the whitelist check off the process ends; otherwise it keeps
                            // running with the alarm cancelled.
                            if (!WhiteListChecker.isEnabled(context)) {
                                System.exit(0);
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                autoLoginTask.execute();
            } else {
                Logger.d("Sync: Start Sync Service from Alarm Receiver");
                context.startService(new Intent(context, SyncService.class));
            }

            long lastFitnessProcessTry = NabuPrefs.getLong2(context, "LAST_TRY_FITNESS_PROCESS");
            // Outstanding fitness processing runs at most once per 1,800,000 ms (30 minutes); the
            // timestamp is written before the service starts, so an alarm inside that window skips
            // it.
            if (System.currentTimeMillis() - lastFitnessProcessTry > 1800000L) {
                NabuPrefs.setLong(context, "LAST_TRY_FITNESS_PROCESS", System.currentTimeMillis());
                context.startService(new Intent(context, OutstandingFitnessDetailProcessService.class));
            }

            long downloadMigrateDataTimestamp = NabuPrefs.getLong2(context, "DOWNLOAD_MIGRATED_DATA");
            // A positive DOWNLOAD_MIGRATED_DATA time that has already passed marks migrated data
            // as due; zero, a future time or no network skips the request.
            if (downloadMigrateDataTimestamp > 0 && System.currentTimeMillis() > downloadMigrateDataTimestamp &&
                    CommonUtils.isNetworkConnected(context)) {
                ServiceLocator.getInstance().getServiceProvider().getMigrateRequester().migrateNabux(context,
                        new Callback<MigrateStatus>() {
                            @Override
                            public void onSuccess(MigrateStatus migrateStatus) {
                                if (migrateStatus != null) {
                                    try {
                                        Logger.d("Alarm reciever: Data migration status: "
                                                + migrateStatus.status + "(" + migrateStatus.code + ")");
                                        // Code 9001 clears the due time, so no more requests are
                                        // made; 9002 moves it 30 minutes ahead (1000*60*30 =
                                        // 1,800,000 ms); 9003 resyncs, clears it and notifies the
                                        // user; any other code leaves it, so the next alarm asks
                                        // again.
                                        switch (migrateStatus.code) {
                                            case 9001:
                                                NabuPrefs.remove(context, "DOWNLOAD_MIGRATED_DATA");
                                                break;
                                            case 9002:
                                                NabuPrefs.setLong(context, "DOWNLOAD_MIGRATED_DATA",
                                                        System.currentTimeMillis() + (1000 * 60 * 30));
                                                break;
                                            case 9003:
                                                // INVALIDATE_DB_DATA is set true just around the
                                                // server sync call and reset right after it.
                                                NabuPrefs.setBoolean(context, "INVALIDATE_DB_DATA", true);
                                                DeviceDataUtils.syncWithServer(context);
                                                NabuPrefs.setBoolean(context, "INVALIDATE_DB_DATA", false);
                                                NabuPrefs.remove(context, "DOWNLOAD_MIGRATED_DATA");
                                                NotificationHelper.showNotification(context, context.getString(R.string.app_name),
                                                        context.getString(R.string.your_fitness_data_migrated_successfully));
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onError(String s) {
                                Logger.d("Alarm Receiver: Data migration failed" + s);
                            }
                        });
            }
        } else {
            // With no selected device there is nothing to sync, so the alarm is cancelled.
            AppUtils.cancelSyncAlarm(context);
        }
    }
}
