/*
 * Handles one upload round per intent. With no network it only posts a failed
 * ConnectionResultEvent for the selected device. Otherwise it groups pulse data, then for each
 * paired band with a deviceId it sets the fitness-upload status, starts a FITNESS upload, and
 * posts a ConnectionResultEvent from the callbacks or the catch. For the first such band only, it
 * posts a SleepUploadTask 100 ms later if both stored modified-sleep timestamps are positive. One
 * PULSE upload follows the band loop whenever the paired list is non-null. SleepUploadTask deletes
 * the server's sleep range, uploads the locally stored sleep details for that range as JSON, and
 * on success clears the range and requests a sleep sync.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.remote.band.DataUploader;
import com.tallavik.android.nabu.api.core.remote.band.SleepApi;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.json.JsonMapperProvider;
import com.tallavik.android.nabu.base.model.SleepRecord;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.AppPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.event.ConnectionResultEvent;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskScheduler;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabu.controller.utils.PulseUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FitnessUploadService extends IntentService {

    protected static final String TAG = FitnessUploadService.class.getSimpleName();

    /**
     * Every log call in this class is gated on this flag.
     */
    boolean debugEnabled = false;

    boolean uploadFlag = false;

    /**
     * Fetched at construction. Only SleepUploadTask uses it, to reach the sleep-range deleter.
     */
    ServiceProvider apiClient = ServiceLocator.getInstance().getServiceProvider();

    /**
     * Bound to the looper of the thread that constructed the service, so the posted sleep task is
     * created and executed there.
     */
    Handler handler = new Handler();

    public FitnessUploadService() {
        super("Fitness Upload Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (debugEnabled) {
            Logger.e("onFitnessUploadService");
        }
        boolean connected = CommonUtils.isNetworkConnected(FitnessUploadService.this);
        if (!connected) {
            // No pulse grouping and no uploads happen in this branch. The event reports failure
            // for whatever device is currently selected.
            EventBusWrapper.getInstance().postEvent(new ConnectionResultEvent(PairingManager.getInstance().getSelectedDevice(this), false));

        } else {

            // Grouping runs before any upload starts, so the PULSE upload at the end of this
            // branch comes after it.
            PulseUtils.groupPulseData(FitnessUploadService.this);

            List<WearableDevice> bands = PairingManager.getInstance().getPairedDevices(FitnessUploadService.this);
            if (bands != null) {
                if (debugEnabled) {
                    Logger.d("Paired device list size: " + bands.size());
                }
                // Keeps the sleep upload to one task per intent, however many bands are paired.
                boolean sleepScheduled = false;
                for (final WearableDevice band : bands) {
                    if (debugEnabled) {
                        Logger.e("File Upload in progress flag set to true");
                    }
                    // Set before every band with a deviceId. Only the callbacks and the catch
                    // below clear it.
                    DataUploader dataUploader = new DataUploader();
                    // An exception while starting one band's upload resets the status, reports
                    // failure for that band, and lets the loop move on to the next band.
                    try {
                        if(!TextUtils.isEmpty(band.deviceId)){
                            AppPrefs.setFitnessUploadStatus(FitnessUploadService.this, true);
                            if (debugEnabled) {
                                Logger.e("Uploading Fitness File: " + band.deviceId);
                            }
                            // Reaching onUploadStarted is treated as success: the status flag is
                            // cleared and a successful ConnectionResultEvent is posted for this
                            // band.
                            dataUploader.startUploadForBand(FitnessUploadService.this, band.deviceId, band.model, "FITNESS", new DataUploader.UploadCallback() {
                                @Override
                                public void onUploadStarted() {
                                    if (debugEnabled) {
                                        Logger.e("File Upload Success. File Upload in progress flag set to false");
                                    }
                                    AppPrefs.setFitnessUploadStatus(FitnessUploadService.this, false);

                                    EventBusWrapper.getInstance().postEvent(new ConnectionResultEvent(band, true));

                                    if (debugEnabled) {
                                        Logger.e("Upload fitness success " + band.deviceId);
                                    }
                                }

                                @Override
                                public void onUploadFailed(String error) {
                                    if (debugEnabled) {
                                        Logger.e("File Upload Failed. File Upload in progress flag set to false");
                                    }
                                    AppPrefs.setFitnessUploadStatus(FitnessUploadService.this, false);
                                    EventBusWrapper.getInstance().postEvent(new ConnectionResultEvent(band, false));
                                    if (debugEnabled) {
                                        Logger.e("Upload fitness error= " + error + " " + band.deviceId);
                                    }

                                }
                            });

                            if (debugEnabled) {
                                Logger.e("Uploading Sleep File");
                            }
                            // Both keys must hold positive values. Because they are removed after
                            // a successful upload or when no local sleep data exists, the task
                            // runs again only once new values are written.
                            final long earliestTimeStamp = NabuPrefs.getLong2(this, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
                            final long latestTimeStamp = NabuPrefs.getLong2(this, "LATEST_MODIFIED_SLEEP_TIME_STAMP");

                            if(!sleepScheduled && earliestTimeStamp > 0 && latestTimeStamp > 0) {
                                sleepScheduled = true;
                                // Scheduled once, for the first band with a deviceId.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The constructor reads the context out of the weak
                                        // reference straight away and stores it as a plain field.
                                        SleepUploadTask task = new SleepUploadTask(new WeakReference<>((Context) FitnessUploadService.this), earliestTimeStamp, latestTimeStamp);
                                        task.execute();
                                    }
                                }, 100);
                            }
                        } else {
                            if (debugEnabled) {
                                Logger.e(TAG + "Device ID is empty. " + band.address);
                            }
                        }

                    } catch (Exception e) {
                        if (debugEnabled) {
                            Logger.e("File Upload Success. File Upload in progress flag set to false");
                        }
                        AppPrefs.setFitnessUploadStatus(FitnessUploadService.this, false);
                        EventBusWrapper.getInstance().postEvent(new ConnectionResultEvent(band, false));
                        if (debugEnabled) {
                            Logger.e("Upload_Starting Upload Fail");
                        }
                        e.printStackTrace();
                    }

                }

                // also upload pulse
                DataUploader pulseUploader = new DataUploader();
                // Runs once per intent, even when the band list is empty. Its callbacks only log
                // and do not touch the upload status.
                pulseUploader.startUpload(FitnessUploadService.this, null, "PULSE", new DataUploader.UploadCallback() {
                    @Override
                    public void onUploadStarted() {
                        if (debugEnabled) {
                            Logger.e("Upload Pulse success");
                        }
                    }

                    @Override
                    public void onUploadFailed(String error) {
                        if (debugEnabled) {
                            Logger.e("Upload Pulse error = " + error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Strips every bracket and comma from rawData, so "[1,2,3]" becomes "123". Details whose
     * stripped data is empty are skipped. Start and end times are converted from milliseconds to
     * seconds. If serialization fails, the method returns an empty string, which the caller treats
     * as nothing to upload.
     */
    private String buildSleepJson(List<SleepDetails> list) {
        List<SleepRecord> records = new ArrayList<>(2);

        for (SleepDetails sleep : list) {
            final String rawProcessedData = sleep.rawData.replace("[", "")
                    .replace("]", "")
                    .replace(",", "");

            if (!TextUtils.isEmpty(rawProcessedData)) {
                SleepRecord record = new SleepRecord(sleep.startTime / 1000L
                        , sleep.endTime / 1000L
                        , rawProcessedData);

                records.add(record);
            }
        }

        String jsonData = "";
        ObjectMapper mapper = JsonMapperProvider.getInstance().getMapper();
        try {
            jsonData = mapper.writeValueAsString(records);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    /**
     * Replaces the server's sleep data for a time range with the locally stored details for that
     * range.
     */
    public class SleepUploadTask extends AsyncTask<Void, Void, Boolean> {
        Context context;
        /**
         * These hold the values read from the modified-sleep preferences and are passed unchanged
         * to the delete call, the DAO query and the sync request.
         */
        long startTime = 0;
        long endTime = 0;

        public SleepUploadTask(WeakReference<Context> context, long st, long et) {
            this.context = context.get();
            this.startTime = st;
            this.endTime = et;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                // Prepares a looper on the pool thread for anything created inside the callbacks
                // that needs one. A repeat prepare on a reused thread throws, and that exception
                // is caught and printed here.
                Looper.prepare();
            } catch (Exception e){
                e.printStackTrace();
            }

            // Upload happens only after the delete reports true. If the delete fails or errors,
            // the preference keys are kept, so the next intent schedules the task again.
            apiClient.getSleepDataDeleter().deleteSleepRange(context, startTime, endTime, new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            if (result) {
                                // Reads the stored sleep details whose times fall between
                                // startTime and endTime.
                                List<SleepDetails> sleepList = DatabaseProvider.getInstance()
                                        .getHeartRateDao(context).getDetailsBetween(startTime, endTime);
                                if(sleepList != null && sleepList.size() > 0) {
                                    String sleepJson = buildSleepJson(sleepList);
                                    if (!TextUtils.isEmpty(sleepJson)) {
                                        SleepApi api = new SleepApi();
                                        api.uploadSleep(context, sleepJson, new Callback<Boolean>() {
                                            @Override
                                            public void onSuccess(Boolean result) {
                                                if (result){
                                                    if(debugEnabled) Logger.d("Sleep Upload success!");
                                                    NabuPrefs.remove(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
                                                    NabuPrefs.remove(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
                                                    // The sync request covers whole days, from the start
                                                    // of the start time's day to the end of the end
                                                    // time's day.
                                                    ServerTaskScheduler.getInstance().requestSleepSync(context, DateTimeUtils.startOfDay(context, startTime), DateTimeUtils.endOfDay(context, endTime), true);
                                                } else {
                                                    if(debugEnabled) Logger.d("Sleep upload failed!");
                                                }
                                            }

                                            @Override
                                            public void onError(String error) {
                                                if(debugEnabled)Logger.d("Sleep upload failed!");
                                            }
                                        });
                                    }
                                } else {
                                    // With nothing stored locally for the range, the keys are
                                    // cleared so the range is not tried again.
                                    NabuPrefs.remove(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
                                    NabuPrefs.remove(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
                                }
                            } else {
                                if(debugEnabled)Logger.d("Sleep delete failed!");
                            }
                        }

                        @Override
                        public void onError(String error) {
                            if(debugEnabled)Logger.d(error);
                        }
                    }
            );

            // Returns before the asynchronous callbacks may have run. The outcome is handled only
            // inside those callbacks.
            return null;
        }
    }
}
