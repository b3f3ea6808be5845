/*
 * onStartCommand reads the intent. A non-empty device id syncs that device in the direction named
 * by the UPLOAD_SETTINGS or DOWNLOAD_SETTINGS key. Extras without a device id just stop the
 * service. With no extras, it walks every paired device and chooses upload or download from
 * UserPrefs.isSetting. uploadSettings and downloadSettings raise pendingRequests only when they
 * issue a request. Each callback posts a SyncSettingEvent with the outcome and calls
 * finishRequest, which stops the service when the count reaches zero.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.models.xml.UploadSettingResponse;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.event.SyncSettingEvent;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.UserPrefs;

import java.util.List;

/**
 * Syncs each device's settings with the server. It uploads when local changes are flagged and
 * downloads otherwise, and stops once every pending request has called back.
 */
public class SettingsService extends Service {
    ServiceProvider apiClient;
    private EventBusWrapper eventBus = EventBusWrapper.getInstance();
    boolean debug = false;
    /**
     * Counts requests sent but not yet called back; it goes up only when apiClient is non-null and
     * a request is made.
     */
    private int pendingRequests = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Pre-decrements and stops at zero or below. With two uploads the count is 2: the first
     * callback leaves 1, and the second reaches 0 and stops. A stray callback at 0 reaches -1, is
     * reset to 0 and also stops.
     */
    private void finishRequest() {
        if (--pendingRequests <= 0) {
            pendingRequests = 0;
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent issues no request and stops at once.
        if (intent != null) {
            apiClient = ServiceLocator.getInstance().getServiceProvider();
            final Bundle extras = intent.getExtras();
            // Empty or missing extras fall through to syncing every paired device.
            if (extras != null && !extras.isEmpty()) {
                if (extras.containsKey("EXTRA_DEVICE_ID")) {
                    final String deviceId = extras.getString("EXTRA_DEVICE_ID");
                    if (!TextUtils.isEmpty(deviceId)) {
                        // When both keys are present, upload wins; when neither is present, no
                        // request is made.
                        if (extras.containsKey("UPLOAD_SETTINGS")) {
                            uploadSettings(deviceId);
                        } else if (extras.containsKey("DOWNLOAD_SETTINGS")) {
                            downloadSettings(deviceId);
                        }
                    }
                    // If no request was issued (empty id, no direction key or null apiClient), no
                    // callback will call finishRequest, so the stop has to happen here.
                    if (pendingRequests == 0) stopSelf();
                } else {
                    if (debug) Logger.d("deviceid is null");

                    stopSelf();
                }
            } else {
                List<WearableDevice> pairedDevices = PairingManager.getInstance().getPairedDevices(SettingsService.this);
                for (WearableDevice device: pairedDevices) {
                    // A true flag means local changes have not been uploaded yet, so they are
                    // pushed instead of being overwritten by a download.
                    if (UserPrefs.isSetting(SettingsService.this, device.deviceId)) {
                        uploadSettings(device.deviceId);
                    } else {
                        downloadSettings(device.deviceId);
                    }
                }
                // With no paired devices, or no client, the count stays 0 and the service stops
                // here.
                if (pendingRequests == 0) stopSelf();
            }
        } else {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the local settings before the network call, and the success path saves that same
     * object back. The upload flag is cleared only on success, so a failed upload is retried on
     * the next run without extras.
     */
    protected void uploadSettings(final String deviceId) {
        final NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(SettingsService.this, deviceId);
        if (apiClient != null) {
            pendingRequests++;
            apiClient.getBandSettingApi().uploadSettings(SettingsService.this,
                    deviceId,
                    settings,
                    new Callback<UploadSettingResponse>() {
                        @Override
                        public void onSuccess(UploadSettingResponse response) {
                            if (debug) Logger.d("Upload settings result: " + response.Status);

                            UserPrefs.setSetting(SettingsService.this, deviceId,false);
                            // Stamps the phone's current time in milliseconds as the sync time,
                            // not a time sent by the server.
                            settings.LastSyncTime = System.currentTimeMillis();
                            NabuSettingsManager.getInstance().saveSettings(SettingsService.this, deviceId, settings, false);
                            eventBus.postEvent(new SyncSettingEvent(deviceId, SyncSettingEvent.UPLOAD_SUCCESS_STATUS, null));
                            finishRequest();
                        }

                        @Override
                        public void onError(String message) {
                            if (debug) Logger.d("Upload settings failed: " + message);
                            eventBus.postEvent(new SyncSettingEvent(deviceId, SyncSettingEvent.UPLOAD_FAIL_STATUS, message));
                            finishRequest();
                        }
                    });
        }
    }


    /**
     * A successful call that returns null settings is reported as a download failure with the
     * message "Setting is null", and nothing is saved.
     */
    protected void downloadSettings(final String deviceId) {
        if (apiClient != null) {
            pendingRequests++;
            apiClient.getBandSettingsRequest().fetchBandSettings(SettingsService.this, deviceId,
                    new Callback<NabuSettings>() {
                        @Override
                        public void onSuccess(NabuSettings settings) {
                            if (debug) Logger.d("Download settings result: " + settings);

                            if (settings != null) {
                                settings.LastSyncTime = System.currentTimeMillis();
                                NabuSettingsManager.getInstance().saveSettings(SettingsService.this, deviceId, settings, false);
                                eventBus.postEvent(new SyncSettingEvent(deviceId, SyncSettingEvent.DOWNLOAD_SUCCESS_STATUS, null));
                            } else {
                                eventBus.postEvent(new SyncSettingEvent(deviceId, SyncSettingEvent.DOWNLOAD_FAIL_STATUS, "Setting is null"));
                            }
                            finishRequest();
                        }

                        @Override
                        public void onError(String message) {
                            if (debug) Logger.d("Download settings failed: " + message);
                            eventBus.postEvent(new SyncSettingEvent(deviceId, SyncSettingEvent.DOWNLOAD_FAIL_STATUS, message));
                            finishRequest();
                        }
                    });
        }
    }
}
