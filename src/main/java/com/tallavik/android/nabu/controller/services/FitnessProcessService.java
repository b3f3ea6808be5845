/*
 * Runs each time the service receives an intent. It first deletes stored fitness records dated
 * before 15 days ahead of GMT midnight. Then it looks at every paired device whose address is
 * pending, as long as no sync is flagged. If such a device has more than two stored records, a
 * MissingRecordFillTask is posted 500 ms later. That task walks the device's records from newest
 * to oldest, finds gaps longer than a minute between neighbours, and sends one setClock request
 * per missing minute, up to 60 per run. Every step rechecks the pending-address and sync
 * conditions and stops when they fail.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FitnessProcessService extends IntentService {

    /**
     * Every log call in this class is gated on this flag.
     */
    boolean debugEnabled = false;

    BleCommandSender bleManager = BleCommandSender.getInstance();
    FitnessDao fitnessDatabase;
    /**
     * Created at construction, so the handler is bound to the looper of the thread that built the
     * service, not to the intent worker thread.
     */
    Handler handler = new Handler();

    public FitnessProcessService() {
        super("FitnessProcessService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Must be assigned before deleteOldFitness, which reads this field.
        fitnessDatabase = FitnessDao.getInstance(FitnessProcessService.this);
        deleteOldFitness();

        List<WearableDevice> deviceList = PairingManager.getInstance().getPairedDevices(FitnessProcessService.this);

        // Old records have already been pruned at this point, so pruning happens even with no
        // paired devices.
        if (deviceList == null || deviceList.isEmpty()) {

            return;
        }

        for (WearableDevice device : deviceList) {
            if(TextUtils.isEmpty(device.deviceId)){
                if (debugEnabled) {
                    Logger.e("Empty deviceId");
                }
                // This is a break rather than a continue, so a device with an empty deviceId also
                // ends processing for every device after it.
                break;
            }

            // Processing continues only while this device's address is pending and no sync is
            // running. Otherwise continue skips this device.
            if (PairingManager.getInstance().getPendingAddresses().contains(device.address) && !isSyncInProgress()) {

            } else {
                if (debugEnabled) {
                    Logger.e("FitnessProcess: Syncing is in progress");
                }
                continue;
            }


            // Records come back newest first. At least three records are needed before a fill task
            // is scheduled.
            List<Fitness> fitnessList = fitnessDatabase.listByDevice(device.deviceId, "DESC");

            if (fitnessList != null && fitnessList.size() > 2) {

                // The timestamp is the start of the previous whole GMT minute, in seconds. For
                // example, 10:07:42.500 becomes 10:07:00.000, then 10:06:00, and is then divided
                // by 1000.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                cal.add(Calendar.MINUTE, -1);
                final long timeStamp = cal.getTimeInMillis() / 1000;

                // The device reference is captured from the loop. The task is created and executed
                // on the handler's thread after a 500 ms delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MissingRecordFillTask task = new MissingRecordFillTask(device, timeStamp);
                        task.execute();
                    }
                }, 500);


            }
        }
    }

    /**
     * Example: if GMT midnight today is day D 00:00, the cutoff passed to deleteBefore is day D-15
     * 00:00, in milliseconds.
     */
    private void deleteOldFitness() {
        long todayMillis = CommonUtils.getGmtMidnightMillis();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(todayMillis);

        cal.add(Calendar.DAY_OF_MONTH, -15);
        long time15DaysAgo = cal.getTimeInMillis();
        fitnessDatabase.deleteBefore(time15DaysAgo);
    }

    private boolean isSyncInProgress(){
        return NabuPrefs.getBoolean2(this, "SYNC_IN_PROGRESS");
    }

    /**
     * Fills gaps for one device by asking the band, through setClock, for each missing minute's
     * record.
     */
    private class MissingRecordFillTask extends AsyncTask<Void, Void, Void> {
        PairingManager models;

        WearableDevice device;
        /**
         * Epoch seconds of the minute boundary computed in onHandleIntent.
         */
        long startTimeStamp = -1;

        public MissingRecordFillTask(WearableDevice device, long fromTimeStamp) {
            this.device = device;
            this.startTimeStamp = fromTimeStamp;
            models = PairingManager.getInstance();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (debugEnabled) {
                    Logger.d("FitnessProcess: start time stamp: " + startTimeStamp);
                }
                // A shared budget across all gaps in one run. The outer loop stops at zero, and
                // the inner loop returns once 60 requests have been sent.
                int requestLimit = 60;
                // The lookup is by timestamp alone. If no record exists for that exact minute, no
                // requests are sent at all.
                Fitness fitness = fitnessDatabase.findByTimeStamp(startTimeStamp);
                if (fitness != null) {
                    if (models.getPendingAddresses().contains(device.address) && !isSyncInProgress()) {

                    } else {
                        return null;
                    }
                    List<Fitness> fitnessList = fitnessDatabase.listByDevice(device.deviceId, "DESC");
                    if (fitnessList.size() > 1) {
                        for (int i = 0; i < fitnessList.size() - 1 && requestLimit != 0; i++) {
                            if (models.getPendingAddresses().contains(device.address) && !isSyncInProgress()) {

                            } else {
                                return null;
                            }

                            if (debugEnabled) {
                                Date date = new Date();
                                date.setTime(fitnessList.get(i).recordTimeStamp * 1000L);
                                Logger.d("FitnessProcess: recordTime Stamp: " + date.toString());
                            }
                            // A gap only counts if it exceeds 60 seconds. Example: neighbours at
                            // 10:06:00 and 10:02:00 differ by 240 s, so recordCount is 4, and
                            // minutes 1 to 3 request 10:03, 10:04 and 10:05.
                            if (fitnessList.get(i).recordTimeStamp - fitnessList.get(i + 1).recordTimeStamp > 60) {
                                long recordCount = minutesBetween(fitnessList.get(i).recordTimeStamp, fitnessList.get(i + 1).recordTimeStamp);

                                // The older record of the pair is the base, and each requested
                                // minute is counted forward from it.
                                long startMinute = fitnessList.get(i + 1).recordTimeStamp;

                                for (int minute = 1; minute < recordCount; minute++) {
                                    if (models.getPendingAddresses().contains(device.address) && !isSyncInProgress()) {

                                    } else {
                                        return null;
                                    }
                                    if (debugEnabled) {
                                        Date date = new Date();
                                        date.setTime(((minute * 60) + startMinute) * 1000L);
                                        Logger.e("FitnessProcess: missing record: " + date.toString());
                                    }
                                    if (requestLimit == 0) {
                                        return null;
                                    }
                                    // The band address is resolved from the deviceId on every
                                    // request. The timestamp is passed in epoch seconds.
                                    bleManager.setClock(FitnessProcessService.this, PairingManager.getInstance().getAddressByKey(FitnessProcessService.this, device.deviceId), (60 * minute) + startMinute);

                                    requestLimit--;
                                }

                            }
                        }
                    }
                } else {
                    if (debugEnabled) {
                        Logger.d("FitnessProcess: no fitness found for " + startTimeStamp);
                    }
                }
            } catch (Exception e) {
                // Any exception, including one thrown by the DAO or the BLE sender, ends the task
                // after the stack trace is printed.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Uses integer division, so partial minutes are dropped. For example, 150 seconds gives 2, so
     * a 150 s gap produces one request.
     */
    public long minutesBetween(long currTimeStamp, long lastTimeStamp) {
        long diff = currTimeStamp - lastTimeStamp;
        long diffMin = diff / 60;
        return diffMin;
    }
}
