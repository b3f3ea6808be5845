package com.tallavik.android.nabu.controller.tape.server.tasks;

import com.tallavik.android.nabu.controller.tape.server.ServerTask;

/**
 * Base of the events posted on the bus when a queued ServerTask reaches a state. The task may be
 * null when the event only tells that local data changed.
 */
public abstract class TaskEvent {

    private final ServerTask task;

    protected TaskEvent(ServerTask task) {
        this.task = task;
    }

    public ServerTask getTask() {
        return task;
    }
}
