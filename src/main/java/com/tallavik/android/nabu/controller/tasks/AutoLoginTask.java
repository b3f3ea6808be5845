/*
 * Runs an auto-login check on a background thread and reports the outcome to an AuthCallback on
 * the main thread. autoLogin asks the account API whether the login ID is verified. An unverified
 * ID gives false and a registration message built from PrefKeys.registrationKey and the key
 * carried by the exception; onResult passes that message to onError. On success, onResult calls
 * onSuccess and stores the current time under LAST_TRY_AUTO_LOGIN_TIMESTAMP.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.synapsesdk.LoginIDNotVerifiedException;

import java.lang.ref.WeakReference;

public class AutoLoginTask extends AsyncTask<String, String, Boolean>{

    Context context;
    String registrationMessage;
    AccountApi apiClient;
    AuthCallback callback;
    boolean debugEnabled = false;

    public AutoLoginTask(WeakReference<Context> ref, AuthCallback callback){
        this.context = ref.get();
        this.callback = callback;
        apiClient = ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return autoLogin(params);
    }

    @Override
    protected void onPostExecute(Boolean result){
        onResult(result);
    }

    protected Boolean autoLogin(String... params){
        boolean result = false;
        try
        {
            result = apiClient.isLoginIdVerified(context);
        }
        catch(LoginIDNotVerifiedException e)
        {
            if(debugEnabled)
                Logger.d("Sign in", e.getMessage());
            // When isLoginIdVerified returns false without throwing, registrationMessage stays
            // null, so onError receives null.
            registrationMessage = PrefKeys.registrationKey + "," + e.GetRegistrationKey();
        }

        if(debugEnabled)
            Logger.d("AutoLogin success: " + result);
        return result;
    }

    protected void onResult(Boolean result){
        if(callback != null)
        {
            if(!result)
                callback.onError(registrationMessage);
            else
            {
                callback.onSuccess();
                NabuPrefs.setLong(context, "LAST_TRY_AUTO_LOGIN_TIMESTAMP", System.currentTimeMillis());
            }
        }
    }
}
