package com.tallavik.android.nabu.controller.tape.server.tasks;

import com.tallavik.android.nabu.controller.tape.server.ServerTask;

/**
 * Posted when a fitness detail fetch failed or returned nothing to store.
 */
public class PendingTask extends TaskEvent {

    public PendingTask(ServerTask task) {
        super(task);
    }
}
