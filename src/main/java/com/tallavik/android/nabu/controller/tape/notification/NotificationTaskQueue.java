/*
 * Keeps a process-wide, memory-only queue of NotificationTasks and starts NotificationTaskService
 * whenever a task is added. getInstance creates the singleton on its first call and keeps that
 * first Context. add and enqueue both push the task and then start the service, whose
 * onStartCommand processes the queue head. The service gets the queue through peekInstance, so
 * getInstance must have run before the service is created.
 */
package com.tallavik.android.nabu.controller.tape.notification;

import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.Task;
import com.squareup.tape.TaskQueue;

public class NotificationTaskQueue extends TaskQueue {

    Context context;
    private static NotificationTaskQueue instance = null;

    @Override
    public void add(Task task) {
        enqueue((NotificationTask) task);
    }

    private NotificationTaskQueue(Context context, ObjectQueue<NotificationTask> delegate) {
        super(delegate);
        this.context = context;
    }

    private void startTaskService() {
        context.startService(new Intent(context, NotificationTaskService.class));
    }

    public static NotificationTaskQueue getInstance(Context context) {
        if (instance == null) {
            ObjectQueue<NotificationTask> delegate = new InMemoryObjectQueue<NotificationTask>();
            instance = new NotificationTaskQueue(context, delegate);
        }
        return instance;
    }

    public static NotificationTaskQueue peekInstance() {
        return instance;
    }

    public void enqueue(NotificationTask mNotificationTask) {
        NotificationTaskQueue.super.add(mNotificationTask);
        startTaskService();
    }

    @Override
    public void remove(){
        try {
            // On an empty queue this logs a line instead of calling remove, and any other failure
            // is only printed.
            if(NotificationTaskQueue.super.size() > 0)
                NotificationTaskQueue.super.remove();
            else
                Logger.i("Queue is empty. Nothing to remove from Queue...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
