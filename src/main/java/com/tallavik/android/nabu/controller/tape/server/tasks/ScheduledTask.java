package com.tallavik.android.nabu.controller.tape.server.tasks;

import com.tallavik.android.nabu.controller.tape.server.ServerTask;

/**
 * Posted when the sleep history has been fetched again (task null).
 */
public class ScheduledTask extends TaskEvent {

    public ScheduledTask(ServerTask task) {
        super(task);
    }
}
