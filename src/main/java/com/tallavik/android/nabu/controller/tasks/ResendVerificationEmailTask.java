/*
 * Runs one account API call off the main thread and reports its outcome to an AuthCallback. The
 * constructor captures the context, email, token and the API client from ServiceLocator.
 * doInBackground calls resendVerification, which calls setToken and records the message of any
 * caught exception. onPostExecute then hands the boolean to deliverResult on the main thread,
 * which calls onSuccess or onError.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;

import java.lang.ref.WeakReference;

public class ResendVerificationEmailTask extends AsyncTask<String, Void, Boolean> {
    String email;
    String token;
    AccountApi apiClient;
    String errorMessage;
    Context context;
    AuthCallback callback;
    /**
     * The context referent is read once here, so it may already be null, and it is then held for
     * the whole run of the task.
     */
    public ResendVerificationEmailTask(WeakReference<Context> context, String email, String token, AuthCallback callback) {
        this.context = context.get();
        this.email = email;
        this.token = token;
        this.callback = callback;
        this.apiClient =  ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return resendVerification(params);
    }

    /**
     * The result starts as success and becomes false only when setToken throws CopException or
     * InvalidTokenException. The varargs given to execute are ignored; the fields set in the
     * constructor are used instead.
     */
    protected Boolean resendVerification(String... strings) {
        boolean success = true;
        try {
            apiClient.setToken(context, email, token);
        } catch (CopException e) {
            e.printStackTrace();
            success = false;
            errorMessage = e.getMessage();
        } catch (InvalidTokenException e) {
            success = false;
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        Logger.d("Resend Verification Email success: " +  success);
        return success;
    }

    /**
     * With no callback the result is dropped. On failure onError receives the caught exception's
     * message.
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
