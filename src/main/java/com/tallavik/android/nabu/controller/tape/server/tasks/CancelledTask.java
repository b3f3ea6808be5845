package com.tallavik.android.nabu.controller.tape.server.tasks;

import com.tallavik.android.nabu.controller.tape.server.ServerTask;

/**
 * Posted after a sleep history fetch has been handled.
 */
public class CancelledTask extends TaskEvent {

    public CancelledTask(ServerTask task) {
        super(task);
    }
}
