/*
 * Receives the outcome of an authentication task: onSuccess, or onError with the task's error
 * message.
 */
package com.tallavik.android.nabu.controller.tasks;

public interface AuthCallback {
    void onSuccess();
    void onError(String message);
}
