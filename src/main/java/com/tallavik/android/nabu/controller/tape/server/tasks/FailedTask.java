package com.tallavik.android.nabu.controller.tape.server.tasks;

import com.tallavik.android.nabu.controller.tape.server.ServerTask;

/**
 * Posted when a sleep detail fetch returned nothing to store.
 */
public class FailedTask extends TaskEvent {

    public FailedTask(ServerTask task) {
        super(task);
    }
}
