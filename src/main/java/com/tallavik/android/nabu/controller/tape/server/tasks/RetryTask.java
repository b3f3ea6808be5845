package com.tallavik.android.nabu.controller.tape.server.tasks;

import com.tallavik.android.nabu.controller.tape.server.ServerTask;

/**
 * Posted after a fitness detail fetch has been stored, so open screens reload that day.
 */
public class RetryTask extends TaskEvent {

    public RetryTask(ServerTask task) {
        super(task);
    }
}
