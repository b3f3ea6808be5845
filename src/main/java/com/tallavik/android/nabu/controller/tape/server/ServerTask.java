/*
 * Describes one server fetch for fitness or sleep data, covering either a start–end time range or
 * a number of days. It runs against the ServiceProvider that ServiceLocator returns at
 * construction. execute picks the API by mTaskType and passes the caller's callback straight
 * through, so results and errors arrive wherever that API delivers them. ServerTaskService
 * supplies the callback and interprets mTag.
 */
package com.tallavik.android.nabu.controller.tape.server;

import android.content.Context;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.squareup.tape.Task;

public class ServerTask<T> implements Task<Callback<T>> {

    public static final int TASK_TYPE_FITNESS_DATA = 1;
    public static final int TASK_TYPE_FITNESS_HISTORY_DATA = 2;
    public static final int TASK_TYPE_SLEEP_DATA = 3;
    public static final int TASK_TYPE_SLEEP_HISTORY_DATA = 4;

    Context mContext;

    public int mTaskType = -1;
    /**
     * Only the two history task types pass this flag on to their APIs.
     */
    public boolean mUseLocal = false;

    public long mStartTime;
    public long mEndTime;

    /**
     * Zero selects the time-range fetch for history types; the first two constructors always set
     * it to zero, and the third leaves both times at zero.
     */
    public int mNumDays;
    public int mTag;

    ServiceProvider misoService;

    public ServerTask(Context context, int taskType, long startTime, long endTime, int tag) {
        mContext = context;
        mTaskType = taskType;
        mStartTime = startTime;
        mEndTime = endTime;
        mNumDays = 0;
        mTag = tag;

        misoService = ServiceLocator.getInstance().getServiceProvider();
    }

    public ServerTask(Context context, int taskType, long startTime, long endTime, boolean useLocal, int tag) {
        mContext = context;
        mTaskType = taskType;
        mStartTime = startTime;
        mEndTime = endTime;
        mUseLocal = useLocal;
        mNumDays = 0;
        mTag = tag;

        misoService = ServiceLocator.getInstance().getServiceProvider();
    }

    public ServerTask(Context context, int taskType, int numDays, boolean useLocal, int tag) {
        mContext = context;
        mTaskType = taskType;
        mStartTime = 0;
        mEndTime = 0;
        mUseLocal = useLocal;
        mNumDays = numDays;
        mTag = tag;

        misoService = ServiceLocator.getInstance().getServiceProvider();
    }

    @Override
    public void execute(Callback<T> callback) {

        // An unknown type falls through every case, so the callback is never called and the caller
        // must rely on a timeout.
        switch(mTaskType)
        {
            case TASK_TYPE_FITNESS_DATA:
                // The raw Callback cast lets the generic T callback be passed where the API
                // expects its own result type.
                misoService.getFitnessApi().fetchByTimeRange(mContext, mStartTime, mEndTime, null, null, (Callback) callback);
                break;
            case TASK_TYPE_FITNESS_HISTORY_DATA:
                // A positive day count takes precedence: for example, numDays 7 calls fetchByDays
                // with 7, while 0 or a negative value falls back to fetchByTimeRange with the
                // stored times.
                if (mNumDays > 0) {
                    misoService.getFitnessHistoryApi().fetchByDays(mContext, mNumDays, null, null, mUseLocal, (Callback) callback);
                }
                else {
                    misoService.getFitnessHistoryApi().fetchByTimeRange(mContext, mStartTime, mEndTime, null, null, mUseLocal, (Callback) callback);
                }
                break;
            case TASK_TYPE_SLEEP_DATA:
                misoService.getSleepApi().fetchByTimeRange(mContext, mStartTime, mEndTime, null, null, (Callback) callback);
                break;
            case TASK_TYPE_SLEEP_HISTORY_DATA:
                if (mNumDays > 0) {
                    misoService.getSleepHistoryApi().fetchByDays(mContext, mNumDays, null, null, mUseLocal, (Callback) callback);
                }
                else {
                    misoService.getSleepHistoryApi().fetchByTimeRange(mContext, mStartTime, mEndTime, null, null, mUseLocal, (Callback) callback);
                }
                break;
        }

    }
}
