package com.tallavik.android.nabu.controller.tape.server.tasks;

import com.tallavik.android.nabu.controller.tape.server.ServerTask;

/**
 * Posted when a fitness history fetch has been stored, or when local fitness data changed (task null).
 */
public class CompletedTask extends TaskEvent {

    public CompletedTask(ServerTask task) {
        super(task);
    }
}
