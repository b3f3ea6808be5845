package com.tallavik.android.nabu.controller.tape.server.tasks;

import com.tallavik.android.nabu.controller.tape.server.ServerTask;

/**
 * Posted after a sleep detail fetch has been handled. The start time is the task's, in server
 * time (seconds).
 */
public class TimedTask extends TaskEvent {

    public TimedTask(ServerTask task) {
        super(task);
    }

    public long getStartTime() {
        return getTask() != null ? getTask().mStartTime : 0;
    }
}
