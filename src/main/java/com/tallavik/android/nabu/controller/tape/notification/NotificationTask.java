/*
 * Carries one queued notification job for the tape task queue: each constructor stores a task type
 * and either a notification or icon data. execute hands the notification payload to the supplied
 * callback only for TASK_TYPE_PROCESS_THIRDPARTY_NOTIFICATION. NotificationTaskService peeks these
 * tasks and supplies that callback.
 */
package com.tallavik.android.nabu.controller.tape.notification;

import android.content.Context;

import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.controller.models.NabuNotification;
import com.squareup.tape.Task;

public class NotificationTask<T> implements Task<Callback<T>> {

    public static final int TASK_TYPE_PROCESS_THIRDPARTY_NOTIFICATION = 1;

    Context mContext;
    public int mTaskType = -1;
    String appId;
    String packageName;
    int iconIndex;
    byte[] iconBytes;
    NabuNotification mNabuNotification;

    public NotificationTask(Context context, int taskType, NabuNotification notification) {
        mContext = context;
        mTaskType = taskType;
        mNabuNotification = notification;
        appId = null;
    }

    public NotificationTask(Context context, int taskType, byte[] iconBytes, int iconIndex, String appId, String packageName){
        mContext = context;
        mTaskType = taskType;
        this.appId = appId;
        this.iconBytes = iconBytes;
        this.iconIndex = iconIndex;
        this.packageName = packageName;
    }

    @Override
    public void execute(Callback<T> callback) {

        // Any type other than 1 does nothing, so the callback is never invoked and the service has
        // to rely on its timeout to move on.
        switch(mTaskType)
        {
            case TASK_TYPE_PROCESS_THIRDPARTY_NOTIFICATION:
                deliver(callback);
                break;
        }

    }

    private void deliver(Callback callback) {
        callback.onSuccess(mNabuNotification.payload);
    }
}
