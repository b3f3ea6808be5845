/*
 * Signs a user in on an AsyncTask worker thread and reports the result to an AuthCallback on the
 * main thread. doInBackground loads the user with the email and password, updates it, fetches the
 * server user data and stores it through PairingManager. If a previous user's data is stored, it
 * first wipes local data, services and prefs. onPostExecute passes the Boolean result to
 * notifyResult, and any failure fills errorMessage, which the callback receives.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.nabudata.NabuDataHelper;
import com.tallavik.android.nabu.base.db.dao.ServerDataHelper;
import com.tallavik.android.nabu.controller.AppResources;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.services.RegisterPushServicesService;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskService;
import com.tallavik.synapsesdk.AuthenticationException;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;

public class SignInTask2 extends AsyncTask<String, Void, Boolean>{
    AccountApi apiService;
    Context context;
    AuthCallback callback;

    String email;
    String password;
    String errorMessage;

    public SignInTask2(WeakReference<Context> context, String email, String password, AuthCallback callback){
        // The weak reference is resolved once here and kept as a strong field, so context is null
        // only if the reference was already cleared. Later steps check it before using it for
        // strings or services.
        this.context = context.get();
        this.email = email;
        this.password = password;
        this.callback = callback;
        apiService = ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(String... booleans) {
        boolean success = false;
        try {
            RazerUser user = apiService.loadUser(context, email, password);

            // success stays false if loadUser or updateUser throws one of the four caught
            // exceptions, and that exception's message becomes errorMessage.
            success = apiService.updateUser(context, user);
        } catch (AuthenticationException e) {
            Logger.d("Sign in", e.getMessage());
            errorMessage = e.getMessage();
        } catch (NotLoggedInException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (InvalidTokenException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (CopException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }

        Logger.d("verifyRazerLogin","Sign in success: " + success);

        if (!success)
        {
            // The nested if fills in the generic failure text only when no exception message was
            // captured and context is still present. Otherwise errorMessage keeps the exception
            // text, or stays null, and that is what onError receives.
            if (TextUtils.isEmpty(errorMessage))
                if (context != null) {
                    errorMessage = context.getString(AppResources.StringResources.sign_in_is_not_successful_);
                }
            return success;
        }
        else
        {
            try
            {
                UserDataV7 userDataV7 = null;
                if (context != null) {
                    userDataV7 = apiService.getUserData(context);
                }
                // userDataV7 can only be non-null when context is non-null, so the code below uses
                // context without further null checks.
                if (userDataV7 == null) {
                    if (context != null) {
                        errorMessage = context.getString(AppResources.StringResources.no_user_data_found_);
                    }
                    return false;
                }

                Logger.d("User Data:" + apiService.getCurrentUser(context).GetId());
                // Stored user data means an earlier session exists, so its server and local
                // databases, sync and BLE services, three prefs keys, pairing and settings are
                // cleared before the new data is saved. Each database clear has its own try, so
                // one failing does not skip the other. The outer try keeps a failure here from
                // aborting the sign-in.
                if (PairingManager.getInstance().getUserData(context) != null)
                {
                    try
                    {
                        try
                        {
                            ServerDataHelper.getInstance(context).clearAllData();
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        try
                        {
                            NabuDataHelper.getInstance(context).clearAllData();
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        context.stopService(new Intent(context, SyncService.class));
                        context.stopService(new Intent(context, BLETaskService.class));
                        NabuPrefs.remove(context, "WECHAT_LOGIN");
                        NabuPrefs.remove(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
                        NabuPrefs.remove(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
                        PairingManager.getInstance().clearAll(context);
                        NabuSettingsManager.getInstance().clearSettings(context);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                PairingManager.getInstance().setUserData(context, userDataV7);
                if (context != null) {
                    context.startService(new Intent(context, RegisterPushServicesService.class));
                }

                // The first email login is read only when the count is positive, and any exception
                // is printed and ignored, so this step never changes the result.
                try {
                    if (userDataV7.GetEmailLoginCount() > 0) {
                        userDataV7.GetEmailLogin(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch(NotLoggedInException e)
            {
                // This catch and the InvalidTokenException one leave success false and fall
                // through to the final return. That gives the same result as the direct return
                // false on CopException.
                e.printStackTrace();
                errorMessage = e.getMessage();
                success =  false;
            }
            catch(CopException e)
            {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return false;
            }
            catch(InvalidTokenException e)
            {
                e.printStackTrace();
                errorMessage = e.getMessage();
                success =  false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success){
        notifyResult(success);
    }

    protected void notifyResult(Boolean result)
    {
        // With no callback the result is dropped. A false result calls onError with errorMessage,
        // which may be null if context was gone when the failure text would have been set.
        if (callback != null)
        {
            if (!result)
                callback.onError(errorMessage);
            else
                callback.onSuccess();
        }
    }


}
