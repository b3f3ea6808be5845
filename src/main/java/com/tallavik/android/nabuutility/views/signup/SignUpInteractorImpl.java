/*
 * Runs a sign-up after checking network connectivity. It picks one of two background tasks
 * according to a stored boolean preference. Each task receives a weak reference to the context and
 * an AuthCallback adapter. The adapter forwards success or an error message to the caller's
 * SignUpCallback, skipping the call when that callback is null.
 */
package com.tallavik.android.nabuutility.views.signup;

import android.content.Context;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.tasks.AuthCallback;
import com.tallavik.android.nabu.controller.tasks.SignUpTask;
import com.tallavik.android.nabu.controller.tasks.SignUpTask2;
import com.tallavik.android.nabuutility.R;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;

public class SignUpInteractorImpl implements SignUpInteractor {

    /**
     * Each field keeps only the most recent task of its kind. A new call replaces the reference,
     * and replacing a reference does not stop a task that is already running.
     */
    SignUpTask2 signUpTask = null;
    SignUpTask wechatSignUpTask = null;

    @Override
    public void signUp(final Context context, String email, String password, UserDataV7 userData, final SignUpCallback callback) {
        if (!CommonUtils.isNetworkConnected(context)) {
            // Without a connection the error is delivered synchronously, before signUp returns,
            // and no task is created.
            callback.onError(context.getString(R.string.no_internet_connection_));
        } else {
            // WeChat logins sign up through a separate task
            if (!NabuPrefs.getBoolean2(context, "WECHAT_LOGIN")) {
                // Through the weak reference the task does not keep the context from being garbage
                // collected while it is pending.
                signUpTask = new SignUpTask2(new WeakReference<>(context), email, password, userData, new AuthCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        if (callback != null) {
                            callback.onError(result);
                        }
                    }
                });
                signUpTask.execute();
            } else {

                wechatSignUpTask = new SignUpTask(new WeakReference<>(context), email, password, userData, new AuthCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        if (callback != null) {
                            callback.onError(result);
                        }
                    }
                });
                wechatSignUpTask.execute();
            }
        }
    }
}
