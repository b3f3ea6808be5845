/*
 * Drains NotificationTaskQueue one task at a time and sends each notification to the selected
 * wearable over BLE. onStartCommand calls processNextTask, which peeks the head without removing
 * it, marks the service busy, executes the task with the shared callback and arms a 15-second
 * timeout. The callback, or the timeout through run, then calls completeCurrentTask, which clears
 * busy, removes the head and starts the next task. Tasks are therefore handled in queue order and
 * never overlap.
 */
package com.tallavik.android.nabu.controller.tape.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;

public class NotificationTaskService extends Service implements Runnable {

    NotificationTask currentTask = null;
    final Handler handler = new Handler();
    long timeoutMillis = 15 * 1000L;
    boolean debug = false;

    EventBusWrapper bleManager;
    NotificationTaskQueue taskQueue;

    private boolean busy = false;

    public NotificationTaskService() {
        bleManager = EventBusWrapper.getInstance();
        taskQueue = NotificationTaskQueue.peekInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        processNextTask();
        return START_STICKY;
    }

    private void processNextTask() {

        // While a task is in flight, a further start command only returns; the queued task is
        // picked up when the current one completes.
        if (!busy) {

            currentTask = (NotificationTask) taskQueue.peek();
            if (currentTask != null) {
                if (debug) Logger.d("Task = "+currentTask);
                busy = true;

                switch (currentTask.mTaskType) {
                    case NotificationTask.TASK_TYPE_PROCESS_THIRDPARTY_NOTIFICATION:
                        currentTask.execute(callback);
                        break;
                }

                scheduleTimeout(timeoutMillis);
            }
            else {
                if (debug) Logger.i("Queue is Empty. No Action Required");
            }
        }
    }

    private void scheduleTimeout(long timeoutMilis) {
        try {
            // Removing the old callback first keeps at most one pending timeout, so each new task
            // restarts the 15 s window.
            handler.removeCallbacks(this);
            handler.postDelayed(this, timeoutMilis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void completeCurrentTask() {
        busy = false;
        taskQueue.remove();
        processNextTask();
    }

    final Callback<byte[]> callback = new Callback<byte[]>() {
        @Override
        public void onSuccess(byte[] response) {
            WearableDevice wearableDevice = PairingManager.getInstance().getSelectedDevice(NotificationTaskService.this);

            // With no selected device the task is not completed here; it stays current until the
            // timeout in run completes it.
            if(wearableDevice!=null)
            {
                // A connect is sent first only when the device address is not already pending;
                // then the full notification is read from the current task and sent.
                if (!PairingManager.getInstance().getPendingAddresses().contains(wearableDevice.address)) {
                    BleCommandSender.getInstance().sendConnect(NotificationTaskService.this, wearableDevice.address, wearableDevice.getUuid());
                }
                BleCommandSender.getInstance().sendNotificationFull(NotificationTaskService.this, wearableDevice.address, currentTask.mNabuNotification);

                completeCurrentTask();
            }
        }

        @Override
        public void onError(String errorMessage) {
            completeCurrentTask();
        }
    };

    @Override
    public void run() {
        if (busy) completeCurrentTask();
    }


}
