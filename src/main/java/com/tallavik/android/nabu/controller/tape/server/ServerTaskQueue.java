package com.tallavik.android.nabu.controller.tape.server;

import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.Task;
import com.squareup.tape.TaskQueue;

/**
 * Singleton in-memory Tape queue of ServerTasks that starts ServerTaskService whenever a task is
 * added. Tasks do not outlive the process.
 */
public class ServerTaskQueue extends TaskQueue {

    Context context;
    private static ServerTaskQueue instance = null;

    @Override
    public void add(Task task) {
        enqueue((ServerTask) task);
    }

    private ServerTaskQueue(Context context, ObjectQueue<ServerTask> delegate) {
        super(delegate);
        this.context = context;
    }

    private void startTaskService() {
        context.startService(new Intent(context, ServerTaskService.class));
    }

    /**
     * The application context of the first caller is kept.
     */
    public static ServerTaskQueue getInstance(Context context) {
        if (instance == null) {
            ObjectQueue<ServerTask> delegate = new InMemoryObjectQueue<ServerTask>();
            instance = new ServerTaskQueue(context.getApplicationContext(), delegate);
        }
        return instance;
    }

    public static ServerTaskQueue peekInstance() {
        return instance;
    }

    public void enqueue(ServerTask task) {
        // super.add: the overridden add() calls enqueue().
        ServerTaskQueue.super.add(task);
        startTaskService();
    }

    @Override
    public void remove() {
        try {
            if (ServerTaskQueue.super.size() > 0)
                ServerTaskQueue.super.remove();
            else
                Logger.i("Queue is empty. Nothing to remove from Queue...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
