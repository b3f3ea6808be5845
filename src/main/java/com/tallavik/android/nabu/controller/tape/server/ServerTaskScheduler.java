package com.tallavik.android.nabu.controller.tape.server;

import android.content.Context;

import com.tallavik.android.nabu.base.util.DateConverter;

/**
 * Builds the ServerTasks for each kind of server fetch and adds them to ServerTaskQueue. The
 * schedule and sync methods take local times in milliseconds; the request methods are used for
 * resyncs and already take server time (seconds), which is what the tasks carry.
 */
public class ServerTaskScheduler {

    /**
     * Tags read by ServerTaskService: 6 validates a sleep history against the stored sleep
     * details, 7 a fitness history against the stored fitness details.
     */
    public static final int TAG_NONE = 0;
    public static final int TAG_VALIDATE_SLEEP_HISTORY = 6;
    public static final int TAG_VALIDATE_FITNESS_HISTORY = 7;

    private static final long DAY_SECONDS = 24 * 60 * 60;

    private static ServerTaskScheduler instance;

    private ServerTaskScheduler() {
    }

    public static synchronized ServerTaskScheduler getInstance() {
        if (instance == null) {
            instance = new ServerTaskScheduler();
        }
        return instance;
    }

    /** Fitness details (15-minute records) between start and end. */
    public void scheduleTypeOne(Context context, long start, long end) {
        add(context, new ServerTask(context, ServerTask.TASK_TYPE_FITNESS_DATA,
                DateConverter.toServerTime(start), DateConverter.toServerTime(end), TAG_NONE));
    }

    /** Daily fitness history between start and end, checked against the stored details. */
    public void scheduleTypeTwo(Context context, long start, long end, boolean useLocal) {
        add(context, new ServerTask(context, ServerTask.TASK_TYPE_FITNESS_HISTORY_DATA,
                DateConverter.toServerTime(start), DateConverter.toServerTime(end), useLocal, TAG_VALIDATE_FITNESS_HISTORY));
    }

    /** Sleep details between start and end. */
    public void scheduleTypeThree(Context context, long start, long end) {
        add(context, new ServerTask(context, ServerTask.TASK_TYPE_SLEEP_DATA,
                DateConverter.toServerTime(start), DateConverter.toServerTime(end), TAG_NONE));
    }

    /** Daily sleep history between start and end, checked against the stored details. */
    public void scheduleTypeFour(Context context, long start, long end, boolean useLocal) {
        add(context, new ServerTask(context, ServerTask.TASK_TYPE_SLEEP_HISTORY_DATA,
                DateConverter.toServerTime(start), DateConverter.toServerTime(end), useLocal, TAG_VALIDATE_SLEEP_HISTORY));
    }

    /** Fitness details of one day shown on screen. */
    public void scheduleSync(Context context, long start, long end) {
        scheduleTypeOne(context, start, end);
    }

    /** Sleep history of the range after sleep was uploaded, so the server's totals are stored. */
    public void requestSleepSync(Context context, long start, long end, boolean useLocal) {
        add(context, new ServerTask(context, ServerTask.TASK_TYPE_SLEEP_HISTORY_DATA,
                DateConverter.toServerTime(start), DateConverter.toServerTime(end), useLocal, TAG_NONE));
    }

    /**
     * Fitness history again: of the last numDays days, or with numDays 0 of the day that starts at
     * serverStart (seconds).
     */
    public void requestFitnessHistory(Context context, long serverStart, int numDays) {
        if (numDays > 0) {
            add(context, new ServerTask(context, ServerTask.TASK_TYPE_FITNESS_HISTORY_DATA, numDays, false, TAG_NONE));
        } else {
            add(context, new ServerTask(context, ServerTask.TASK_TYPE_FITNESS_HISTORY_DATA,
                    serverStart, serverStart + DAY_SECONDS - 1, false, TAG_NONE));
        }
    }

    /** Sleep history again between serverStart and serverEnd (seconds). */
    public void requestSleepHistory(Context context, long serverStart, long serverEnd) {
        add(context, new ServerTask(context, ServerTask.TASK_TYPE_SLEEP_HISTORY_DATA,
                serverStart, serverEnd, false, TAG_NONE));
    }

    private void add(Context context, ServerTask task) {
        ServerTaskQueue.getInstance(context).enqueue(task);
    }
}
