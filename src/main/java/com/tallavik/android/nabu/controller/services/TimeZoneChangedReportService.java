/*
 * Reports the active time zone to the server, then rebuilds history data for that zone. It uses
 * the device's default zone unless the stored user data has auto time zone off and a non-empty
 * zone of its own. On success it updates the time-zone preferences and clears history. It then
 * schedules a fitness-chart and sleep-history reload after 30 s, and a full server sync followed
 * by stopSelf after 10 min. Offline, it skips the report, clears history and reloads at once.
 * onDestroy drops any delayed work still pending.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.ServerDataHelper;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.server.tasks.CompletedTask;
import com.tallavik.android.nabu.controller.tape.server.tasks.ScheduledTask;
import com.tallavik.android.nabu.controller.tasks.AuthCallback;
import com.tallavik.android.nabu.controller.tasks.FitnessChartSyncTask;
import com.tallavik.android.nabu.controller.tasks.SleepHistoryTask;
import com.tallavik.android.nabu.controller.utils.DeviceDataUtils;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

public class TimeZoneChangedReportService extends Service {
    ServiceProvider apiClient;
    Handler handler;
    String timeZoneId;
    EventBusWrapper eventBus;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The handler is created once, on the thread that calls onStartCommand, and is reused by
        // later starts.
        if (handler == null) handler = new Handler();
        apiClient = ServiceLocator.getInstance().getServiceProvider();
        eventBus = EventBusWrapper.getInstance();
        // Replaces the stored fitness details with a newly constructed object before either branch
        // runs.
        PairingManager.getInstance().setFitnessDetails(this, new NabuFitnessDetails());

        if (CommonUtils.isNetworkConnected(TimeZoneChangedReportService.this)) {
            timeZoneId = TimeZone.getDefault().getID();
            UserDataV7 userData = PairingManager.getInstance().getUserData(this);
            if (userData != null) {
                boolean auto = userData.IsAutoTimezoneEnabled();
                // The user's own zone wins only when auto time zone is off and a zone is set. For
                // example, with auto on, the device zone is reported even if the user data holds
                // another one.
                if (!auto) {
                    if (!TextUtils.isEmpty(userData.GetTimezone())) {
                        timeZoneId = userData.GetTimezone();
                    }
                }
            }
            apiClient.getTimezoneApi().setTimezone(this, timeZoneId, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Logger.e("Time zone is reported to server");
                    // IS_TIME_ZONE_CHANGED is cleared only after the server accepts the zone.
                    // INVALIDATE_DB_DATA stays true until the delayed sync below sets it back to
                    // false.
                    NabuPrefs.setBoolean(TimeZoneChangedReportService.this, "IS_TIME_ZONE_CHANGED", false);
                    NabuPrefs.setString(TimeZoneChangedReportService.this, "LAST_TIME_ZONE_REPORTED", timeZoneId);
                    NabuPrefs.setBoolean(TimeZoneChangedReportService.this, "INVALIDATE_DB_DATA", true);
                    // History is cleared before the reload tasks run 30 s later, so they refill it
                    // for the new zone.
                    ServerDataHelper.getInstance(TimeZoneChangedReportService.this).clearHistoryData();

                    // The CompletedTask and ScheduledTask events are posted only when the matching
                    // task succeeds; errors are ignored.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new FitnessChartSyncTask(new WeakReference<>(TimeZoneChangedReportService.this), new AuthCallback() {
                                @Override
                                public void onSuccess() {
                                    eventBus.postEvent(new CompletedTask(null));
                                }

                                @Override
                                public void onError(String message) {

                                }
                            }).execute();

                            new SleepHistoryTask(new WeakReference<>(TimeZoneChangedReportService.this), new AuthCallback() {
                                @Override
                                public void onSuccess() {
                                    eventBus.postEvent(new ScheduledTask(null));
                                }

                                @Override
                                public void onError(String message) {

                                }
                            }).execute();
                        }
                    }, 30000);

                    // 600000 ms is 10 minutes. INVALIDATE_DB_DATA is cleared only if
                    // syncWithServer returns without throwing, but the service stops either way.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DeviceDataUtils.syncWithServer(TimeZoneChangedReportService.this);
                                NabuPrefs.setBoolean(TimeZoneChangedReportService.this, "INVALIDATE_DB_DATA", false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            stopSelf();
                        }
                    }, 600000);
                }

                @Override
                public void onError(String message) {
                    Logger.e(message);
                    // On a failed report the preferences are left as they were, so
                    // IS_TIME_ZONE_CHANGED keeps its earlier value.
                    stopSelf();
                }
            });
        } else {
            // The offline path sends no report and changes no time-zone preference; it only clears
            // history and reloads it.
            ServerDataHelper.getInstance(TimeZoneChangedReportService.this).clearHistoryData();
            new FitnessChartSyncTask(new WeakReference<>(TimeZoneChangedReportService.this), new AuthCallback() {
                @Override
                public void onSuccess() {
                    eventBus.postEvent(new CompletedTask(null));
                    // The stop follows only the fitness-chart task, whether it succeeds or fails;
                    // the sleep-history task's callbacks never stop the service.
                    stopSelf();
                }

                @Override
                public void onError(String message) {
                    stopSelf();
                }
            }).execute();

            new SleepHistoryTask(new WeakReference<>(TimeZoneChangedReportService.this), new AuthCallback() {
                @Override
                public void onSuccess() {
                    eventBus.postEvent(new ScheduledTask(null));
                }

                @Override
                public void onError(String message) {
                }
            }).execute();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            // Removing every callback cancels both delayed runnables when the service ends early.
            // The try also covers a handler that was never created because onStartCommand never
            // ran.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
