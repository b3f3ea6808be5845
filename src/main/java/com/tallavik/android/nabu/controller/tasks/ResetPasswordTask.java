/*
 * Asks the account API, on a background thread, whether hasCop holds for an email, then reports
 * success or a failure message to an AuthCallback on the main thread. doInBackground delegates to
 * sendResetEmail, which works out the outcome and a localized fallback error. onPostExecute passes
 * the boolean to deliverResult, which picks onSuccess or onError.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.controller.AppResources;
import com.tallavik.synapsesdk.CopException;

import java.lang.ref.WeakReference;

public class ResetPasswordTask extends AsyncTask<String, Void, Boolean> {
    String email;
    AccountApi apiClient;
    String errorMessage;
    Context context;
    AuthCallback callback;
    /**
     * The context referent is taken once here and may be null, which later suppresses the
     * localized error text.
     */
    public ResetPasswordTask(WeakReference<Context> context, String email, AuthCallback callback) {
        this.context = context.get();
        this.email = email;
        this.callback = callback;
        this.apiClient =  ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return sendResetEmail(params);
    }

    /**
     * A CopException is only printed and leaves success false, so it is reported the same way as
     * hasCop returning false.
     */
    protected Boolean sendResetEmail(String... strings) {
        boolean success = false;
        try {
            success = apiClient.hasCop(context, email);
        } catch (CopException e) {
            e.printStackTrace();
        }
        Logger.d("Send Reset password", "Send Reset password success: " + success);
        if (!success) {
            // errorMessage is assigned nowhere else in this class, so any failure gets the
            // localized string whenever a context exists. With a null context, onError receives
            // null.
            if (TextUtils.isEmpty(errorMessage) && context != null) {
                errorMessage = context.getString(AppResources.StringResources.send_reset_email_is_not_successful_);
            }
            return success;
        } else {
            return true;
        }
    }

    /**
     * With no callback the result is dropped; a false result goes to onError with the message
     * prepared in sendResetEmail.
     */
    protected void deliverResult(Boolean result) {
        if (callback != null) {
            if (!result) {
                callback.onError(errorMessage);
            } else {
                callback.onSuccess();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }
}
