/*
 * Runs queued ServerTasks one at a time, stores the server results in the local database and
 * checks stored history against local detail data. processNextTask peeks the head of
 * ServerTaskQueue, marks the service busy, executes the task with a type-specific callback wrapped
 * by forTask, and arms a 15-second timeout. Each callback hands the response to an AsyncTask and
 * at once calls completeCurrentTask, which removes the head and starts the next task. The storing
 * AsyncTasks post task events on EventBusWrapper, and for some tags a validation AsyncTask
 * re-requests a day's history through ServerTaskScheduler when the totals disagree. busy and
 * currentTask are shared by the callbacks, the timeout runnable and processNextTask.
 */
package com.tallavik.android.nabu.controller.tape.server;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.base.db.ServerCallPrefs;
import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.dao.ServerFitnessDao;
import com.tallavik.android.nabu.base.db.dao.SleepDetailsDao;
import com.tallavik.android.nabu.base.db.dao.SleepHistoryDao;
import com.tallavik.android.nabu.base.db.models.NabuFitness;
import com.tallavik.android.nabu.base.db.models.NabuFitnessHistory;
import com.tallavik.android.nabu.base.db.models.NabuSleep;
import com.tallavik.android.nabu.base.db.models.NabuSleepHistory;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.DateConverter;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.tape.server.tasks.CancelledTask;
import com.tallavik.android.nabu.controller.tape.server.tasks.CompletedTask;
import com.tallavik.android.nabu.controller.tape.server.tasks.FailedTask;
import com.tallavik.android.nabu.controller.tape.server.tasks.PendingTask;
import com.tallavik.android.nabu.controller.tape.server.tasks.Placeholder;
import com.tallavik.android.nabu.controller.tape.server.tasks.RetryTask;
import com.tallavik.android.nabu.controller.tape.server.tasks.TimedTask;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ServerTaskService extends Service implements  Runnable{

    ServerFitnessDao fitnessDao;
    FitnessHistoryDao fitnessHistoryDao;
    SleepDetailsDao sleepDao;
    SleepHistoryDao sleepHistoryDao;

    /**
     * Used only to put a readable date into the exception messages of the sync helpers.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

    boolean debug = false;

    ServerTask currentTask = null;
    final Handler handler = new Handler();
    /**
     * How long one task may stay current before run() completes it without a result.
     */
    long timeoutMillis = 15 * 1000L;

    EventBusWrapper bleManager;
    ServerTaskQueue taskQueue;

    /**
     * True from the moment a task is executed until completeCurrentTask runs; it stops
     * processNextTask from starting a second task and lets forTask and run ignore calls that
     * arrive after the task was completed.
     */
    private boolean busy = false;

    public ServerTaskService() {
        bleManager = EventBusWrapper.getInstance();
        // peekInstance does not create the queue, so the queue must already exist when Android
        // constructs the service.
        taskQueue = ServerTaskQueue.peekInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The DAOs need the service as a Context, so they are looked up on the first start command
        // rather than in the constructor. They must be set before any callback or store task runs,
        // which holds because processNextTask is called only after this block.
        if (fitnessDao == null) {
            fitnessDao = DatabaseProvider.getInstance().getFitnessDao(this);
        }
        if (fitnessHistoryDao == null)
            fitnessHistoryDao = DatabaseProvider.getInstance().getDeviceDao(this);
        if (sleepDao == null) {
            sleepDao = DatabaseProvider.getInstance().getHeartRateDao(this);
        }
        if (sleepHistoryDao == null)
            sleepHistoryDao = DatabaseProvider.getInstance().getSleepDao(this);

        processNextTask();
        return START_STICKY;
    }

    private void processNextTask() {

        if (!busy) {

            // peek leaves the task at the queue head; completeCurrentTask removes it once a
            // result, an error or the timeout arrives.
            currentTask = (ServerTask) taskQueue.peek();
            if (currentTask != null) {
                if (debug) Logger.d("Task = "+currentTask);
                busy = true;

                switch (currentTask.mTaskType) {
                    case ServerTask.TASK_TYPE_FITNESS_DATA:
                        currentTask.execute(forTask(currentTask, fitnessCallback));
                        break;
                    case ServerTask.TASK_TYPE_FITNESS_HISTORY_DATA:
                        currentTask.execute(forTask(currentTask, fitnessHistoryCallback));
                        break;
                    case ServerTask.TASK_TYPE_SLEEP_DATA:
                        currentTask.execute(forTask(currentTask, sleepCallback));
                        break;
                    case ServerTask.TASK_TYPE_SLEEP_HISTORY_DATA:
                        currentTask.execute(forTask(currentTask, sleepHistoryCallback));
                        break;
                }

                // The timer is armed after execute; if execute already completed the task
                // synchronously, this call just restarts the timer for whichever task is now
                // current.
                scheduleTimeout(timeoutMillis);
            }
            else {
                if (debug) Logger.i("Queue is Empty. No Action Required");
            }
        }
    }

    private void scheduleTimeout(long timeoutMilis) {
        try {
            handler.removeCallbacks(this);
            handler.postDelayed(this, timeoutMilis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a result callback so that it fires only while this exact task is still current and
     * busy. For example, a response that arrives after the 15 s timeout has moved on to the next
     * task is dropped instead of being stored under the wrong task.
     */
    private <T> Callback<T> forTask(final ServerTask task, final Callback<T> callback) {
        return new Callback<T>() {
            @Override
            public void onSuccess(T response) {
                if (busy && task == currentTask) callback.onSuccess(response);
            }

            @Override
            public void onError(String errorMessage) {
                if (busy && task == currentTask) callback.onError(errorMessage);
            }
        };
    }

    /**
     * Clearing busy before removing and recursing lets processNextTask start the next queued task;
     * with an empty queue it just leaves the service idle.
     */
    private void completeCurrentTask() {
        busy = false;
        taskQueue.remove();
        processNextTask();
    }

    Callback<NabuFitness[]> fitnessCallback = new Callback<NabuFitness[]>() {
        @Override
        public void onSuccess(NabuFitness[] response) {
            // Storing runs on an AsyncTask, so the queue moves on without waiting for the database
            // write.
            new FitnessStoreTask(currentTask).execute(response);
            completeCurrentTask();
        }

        @Override
        public void onError(String errorMessage) {
            // A failed fetch is announced with a PendingTask event carrying the task before the
            // queue moves on.
            bleManager.postEvent(new PendingTask(currentTask));
            completeCurrentTask();
        }
    };

    Callback<NabuFitnessHistory[]> fitnessHistoryCallback = new Callback<NabuFitnessHistory[]>() {
        @Override
        public void onSuccess(NabuFitnessHistory[] response) {
            // Tag 3 empties the fitness history table before the new rows are queued for saving;
            // clearAll runs on the callback's thread, before the store task starts.
            if(currentTask.mTag == 3)
                fitnessHistoryDao.clearAll();
            new FitnessHistoryStoreTask(currentTask).execute(response);

            // Only tag 7 runs the fitness validation over the same response.
            if (currentTask.mTag == 7) {
                new FitnessHistoryValidateTask().execute(response);
            }

            completeCurrentTask();
        }

        @Override
        public void onError(String errorMessage) {
            // History and sleep errors post no event; the task is simply completed.
            completeCurrentTask();
        }
    };

    Callback<NabuSleep[]> sleepCallback = new Callback<NabuSleep[]>() {
        @Override
        public void onSuccess(NabuSleep[] response) {
            new SleepStoreTask(currentTask).execute(response);
            completeCurrentTask();
        }

        @Override
        public void onError(String errorMessage) {
            completeCurrentTask();
        }
    };

    Callback<NabuSleepHistory[]> sleepHistoryCallback = new Callback<NabuSleepHistory[]>() {
        @Override
        public void onSuccess(NabuSleepHistory[] response) {
            new SleepHistoryStoreTask(currentTask).execute(response);

            // Only tag 6 runs the sleep validation.
            if (currentTask.mTag == 6) {
                new SleepHistoryValidateTask().execute(response);
            }

            completeCurrentTask();
        }

        @Override
        public void onError(String errorMessage) {
            completeCurrentTask();
        }
    };

    @Override
    public void run() {
        // This is the timeout path: if the task is still unfinished after timeoutMillis, it is
        // completed without a result, and forTask then ignores any late callback for it.
        if (busy) completeCurrentTask();
    }

    private class FitnessStoreTask extends AsyncTask<NabuFitness[], Void, Void> {

        ServerTask task;
        public FitnessStoreTask(ServerTask task)  {
            this.task = task;
        }

        @Override
        protected Void doInBackground(NabuFitness[]... params) {

            if(params != null && params.length >= 1) {
                fitnessDao.saveBatch(params[0]);
            }
            else {
                bleManager.postEvent(new PendingTask(task));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A RetryTask event is posted on the main thread after every run, once storing has
            // finished.
            bleManager.postEvent(new RetryTask(task));
        }
    }

    private class FitnessHistoryStoreTask extends AsyncTask<NabuFitnessHistory[], Void, Void>{

        ServerTask task;
        public FitnessHistoryStoreTask(ServerTask task)  {
            this.task = task;
        }

        @Override
        protected Void doInBackground(NabuFitnessHistory[]... params) {

            if(params != null && params.length >= 1) {
                fitnessHistoryDao.putHistoryArray(params[0]);
            }
            else {
                bleManager.postEvent(new Placeholder());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // CompletedTask is posted after every run.
            bleManager.postEvent(new CompletedTask(task));
        }
    }

    /**
     * Checks each day in a fitness history response against the summed detail rows stored locally,
     * and re-requests the first day that disagrees.
     */
    private class FitnessHistoryValidateTask extends AsyncTask<NabuFitnessHistory[], Void, Void>{

        @Override
        protected Void doInBackground(NabuFitnessHistory[]... params) {

            for(NabuFitnessHistory fitnessHistory : params[0]) {
                // startDate is in seconds and is scaled to milliseconds; today's entry is skipped.
                if (fitnessHistory.startDate * 1000L != DateConverter.getToday()) {

                    // The window covers the day minus its last five minutes. For startDate
                    // 1,700,000,000 it queries from 1,700,000,000,000 ms to 1,700,000,000,000 +
                    // 86,400,000 − 300,000 = 1,700,086,100,000 ms.
                    Cursor c = fitnessDao.deviceTotalsBetween(fitnessHistory.bandId,
                            fitnessHistory.startDate * 1000L,
                            (fitnessHistory.startDate * 1000L) + (24 * 60 * 60 * 1000) - (5 * 60 * 1000));

                    if (c.moveToFirst()) {
                        // Columns 0, 1 and 2 are compared with steps, distance and calories after
                        // truncation to int, so a stored total of 812.9 steps matches 812.
                        int totalSteps = (int) c.getFloat(0);
                        int totalDistance = (int) c.getFloat(1);
                        int totalCalories = (int) c.getFloat(2);

                        if (fitnessHistory.fitness.steps != totalSteps
                                || fitnessHistory.fitness.distanceWalked != totalDistance
                                || fitnessHistory.fitness.calories != totalCalories) {
                            if (debug)
                                Logger.e("!!!!!!!!!!!InValidFitnessData!!!!!!!!!!!!!!!!");
                            c.close();
                            // The first mismatching day triggers a resync and ends the loop; later
                            // days in the response are not checked in this run.
                            syncFitnessData(fitnessHistory.startDate * 1000L, true);
                            return null;
                        } else {
                            if (debug)
                                Logger.e("^^^^^^^^^^^ValidFitnessData^^^^^^^^^^^^^^^^");
                        }
                    }

                    c.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)  {
            super.onPostExecute(result);
        }

        /**
         * Requests fitness history starting at previousTime, unless local data already exists for
         * a past day and syncAgain is false, in which case it throws.
         */
        private void syncFitnessData(long previousTime, boolean syncAgain) {

            // Sums columns 0–2 from previousTime to previousTime + 86,399,995 ms; any positive sum
            // counts as data present.
            Cursor c = fitnessDao.totalsBetween(previousTime  , (24*60*60*1000) + previousTime  - 5);

            long totalData = 0;

            if(c.moveToFirst())
                totalData =(long)(c.getFloat(0) + c.getFloat(1) + c.getFloat(2));

            c.close();

            // The only caller passes syncAgain true, so this exception is not thrown from the
            // validation path.
            if(totalData > 0 && previousTime != DateConverter.getToday() && !syncAgain) {
                throw new RuntimeException("Data is available for " + dateFormat.format(new Date(previousTime)));
            }
            else {
                long lastCall = ServerCallPrefs.getFitnessServerCall(ServerTaskService.this);

                // A past day is always requested. Today is requested only when it differs from the
                // last recorded fitness call and the network is connected; recording it then stops
                // a repeat request for today.
                if(previousTime != DateConverter.getToday() || (previousTime != lastCall && CommonUtils.isNetworkConnected(ServerTaskService.this))) {
                    if(previousTime == DateConverter.getToday()) {
                        ServerCallPrefs.setFitnessServerCall(ServerTaskService.this, previousTime);
                    }

                    long startTimestamp = previousTime;

                    ServerTaskScheduler.getInstance().requestFitnessHistory(ServerTaskService.this,
                            DateConverter.toServerTime(startTimestamp), 0);
                }
            }

        }
    }

    /**
     * Stores sleep records in the background; a null or empty array posts FailedTask instead, and
     * a save exception is printed and swallowed.
     */
    private class SleepStoreTask extends AsyncTask<NabuSleep[], Void, Void>{

        ServerTask task;
        public SleepStoreTask(ServerTask task)  {
            this.task = task;
        }

        @Override
        protected Void doInBackground(NabuSleep[]... params) {
            if(params[0] != null && params[0].length >= 1) {
                try {
                    sleepDao.putSleeps(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                bleManager.postEvent(new FailedTask(task));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // TimedTask is posted after every run, including a run that posted FailedTask.
            bleManager.postEvent(new TimedTask(task));
        }
    }

    private class SleepHistoryStoreTask extends AsyncTask<NabuSleepHistory[], Void, Void>{

        ServerTask task;
        public SleepHistoryStoreTask(ServerTask task)  {
            this.task = task;
        }

        @Override
        protected Void doInBackground(NabuSleepHistory[]... params) {
            // A null or empty response posts CancelledTask here and again in onPostExecute, so it
            // yields two events, while a stored response yields one.
            if(params[0] != null && params[0].length >= 1) {
                sleepHistoryDao.putHistories(params[0]);
            }
            else {
                bleManager.postEvent(new CancelledTask(task));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            bleManager.postEvent(new CancelledTask(task));
        }
    }

    /**
     * Recounts sleep states from the stored details of each history entry and re-requests the
     * first day whose counts disagree or whose details are missing.
     */
    private class SleepHistoryValidateTask extends AsyncTask<NabuSleepHistory[], Void, Void>{

        @Override
        protected Void doInBackground(NabuSleepHistory[]... params) {

            for(NabuSleepHistory sleepHistory : params[0]) {
                List<SleepDetails> details = null;

                // An entry with an empty bandId gets no details and fails the else-if condition
                // too, so it skips both checks.
                if (!TextUtils.isEmpty(sleepHistory.bandId)) {
                    details = sleepDao.getDetailsForHistory(sleepHistory);
                }

                if (details != null && details.size() > 0) {

                    int totalSleep  = 0;
                    int totalGoodSleep = 0;
                    int totalBadSleep = 0;
                    int totalAwake = 0;

                    for(SleepDetails sleep : details) {
                        totalSleep += sleep.getData().size();

                        // 0: good sleep, 1: bad sleep, 2: awake
                        for(int no : sleep.getData()) {
                            // Codes other than 0, 1 and 2 are counted in none of the three totals.
                            // Example: data [0,0,1,2] and [0,2] give good 3, bad 1 and awake 2.
                            switch(no) {
                                case 0:
                                    totalGoodSleep++;
                                    break;
                                case 1:
                                    totalBadSleep++;
                                    break;
                                case 2:
                                    totalAwake++;
                                    break;
                            }
                        }
                    }

                    // All three counts must match exactly; the first entry that fails triggers a
                    // forced resync of its day, with startDate scaled from seconds to ms, and ends
                    // the loop.
                    if(sleepHistory.goodSleep != totalGoodSleep
                            || sleepHistory.badSleep != totalBadSleep
                            || sleepHistory.awake != totalAwake) {
                        if (debug) Logger.e("!!!!!!!!!!!InValidSleepData!!!!!!!!!!!!!!!!");
                        syncSleepData(sleepHistory.startDate * 1000L, true);
                        return null;
                    }
                    else {
                        if (debug) Logger.e("^^^^^^^^^^^ValidSleepData^^^^^^^^^^^^^^^^");
                    }

                }
                else if (!TextUtils.isEmpty(sleepHistory.bandId) && (sleepHistory.goodSleep != 0 || sleepHistory.badSleep != 0 || sleepHistory.awake != 0)) {

                    // Having no stored details while the history reports any non-zero count is
                    // also treated as invalid.
                    if (debug) Logger.e("!!!!!!!!!!!InValidSleepData!!!!!!!!!!!!!!!!>>>>");
                    syncSleepData(sleepHistory.startDate * 1000L, true);
                    return null;

                }
            }

            return null;
        }

        /**
         * Requests sleep history for a past day; a timestamp equal to today does nothing here.
         */
        public void syncSleepData(long timestamp, boolean force) {
            if(timestamp != DateConverter.getToday()) {
                List<SleepDetails> lastData = sleepDao.getDetailsBetween(DateTimeUtils.startOfDay(ServerTaskService.this, timestamp),
                        DateTimeUtils.endOfDay(ServerTaskService.this, timestamp));
                SleepDetails lastDetail = sleepDao.getLatestDetail();
                if (lastData != null && lastData.size() > 0) {
                    // If the day already has details and is not the day of the latest stored
                    // detail, a non-forced call throws; both callers pass force true.
                    if (timestamp != DateConverter.getDayStart(lastDetail.timestamp) && !force)
                        throw new RuntimeException("SleepDetails is available for " + dateFormat.format(new Date(timestamp)));
                }
                long lastCall = ServerCallPrefs.getSleepServerCall(ServerTaskService.this);
                if (timestamp != DateConverter.getToday() || (timestamp != lastCall && CommonUtils.isNetworkConnected(ServerTaskService.this))) {
                    long startTimestamp;
                    if (timestamp == DateConverter.getToday()) {
                        ServerCallPrefs.setSleepServerCall(ServerTaskService.this, timestamp);
                        startTimestamp = timestamp;
                    } else {
                        // one week earlier
                        startTimestamp = timestamp - 604800000L;
                    }
                    // For a past day, the request runs from seven days (604,800,000 ms) before it
                    // to the end of that day; for example, a day starting at 1,700,000,000,000 ms
                    // asks from 1,699,395,200,000 ms.
                    ServerTaskScheduler.getInstance().requestSleepHistory(ServerTaskService.this,
                            DateConverter.toServerTime(startTimestamp), DateConverter.toServerTime(DateConverter.getDayEnd(timestamp)));
                }
            }
        }
    }

}
