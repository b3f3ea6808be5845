/*
 * Signs up a new email account on a background thread in stages and reports the outcome through an
 * AuthCallback. login registers the email and password with the account API, signs in, fetches the
 * server's user data, copies onto it the profile fields from the userData passed in, and saves it.
 * If a user was already stored locally, local databases, background services, pairing and settings
 * state are wiped before the new user is stored and push registration starts. A failure at any
 * stage returns false with errorMessage set, and onResult then calls onError or onSuccess.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.ServerDataHelper;
import com.tallavik.android.nabu.base.db.nabudata.NabuDataHelper;
import com.tallavik.android.nabu.controller.AppResources;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.RegisterPushServicesService;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskService;
import com.tallavik.synapsesdk.AuthenticationException;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.LoginIDNotVerifiedException;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;

public class SignUpTask extends AsyncTask<String, String, Boolean> {

    Context context;
    String email;
    String password;
    UserDataV7 userData;
    AccountApi apiClient;
    AuthCallback callback;
    String errorMessage;

    public SignUpTask(WeakReference<Context> ref, String email, String password, UserDataV7 userData, AuthCallback callback){
        // A cleared reference leaves context null. In that case the user-data fetch is skipped,
        // and login returns false with errorMessage still null.
        this.context = ref.get();
        this.email = email;
        this.password = password;
        this.userData = userData;
        this.callback = callback;
        apiClient = ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return login(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }

    protected Boolean login(String... params) {

        try {
            // Each stage's caught exceptions set errorMessage from the exception message and
            // return false, so a stage runs only if every earlier stage did not throw.
            apiClient.login(context, email, password, LoginType.Email);

            Logger.e("Add Login ID");

        } catch (AuthenticationException e) {
            Logger.d("addLoginID", e.getMessage());

            errorMessage = e.getMessage();
            return false;
        } catch (NotLoggedInException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
            return false;
        } catch (InvalidTokenException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
            return false;
        } catch (CopException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
            return false;
        }

        //login code
        try {
            // isSuccess is only logged; a false return without an exception still lets the flow go
            // on to fetch user data.
            boolean isSuccess = apiClient.signIn(context, email, password, true);
            Logger.d("Login success: " + isSuccess);
        } catch (AuthenticationException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            return false;
        } catch (LoginIDNotVerifiedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            return false;
        }

        try {
            // This local shadows the field of the same name; the field, this.userData, holds the
            // sign-up values copied in below.
            UserDataV7 userData = null;
            if (context != null) {
                userData = apiClient.getUserData(context);
            }

            if (userData == null) {
                if (context != null)
                    errorMessage =  context.getString(AppResources.StringResources.no_user_data_found_);
                return false;
            }

            // Only the listed profile fields are overwritten, so every other field keeps the value
            // the server returned.
            userData.SetFirstName(this.userData.GetFirstName());
            userData.SetLastName(this.userData.GetLastName());
            userData.SetWeightFitnessUnit(this.userData.GetWeightFitnessUnit());
            userData.SetHeightFitnessUnit(this.userData.GetHeightFitnessUnit());
            userData.SetWeight(this.userData.GetWeight());
            userData.SetHeight(this.userData.GetHeight());
            userData.SetBirthdate(this.userData.GetBirthdate());
            userData.SetGender(this.userData.GetGender());
            userData.SetAutoLocation(this.userData.IsAutoLocationEnabled());
            userData.SetAutoTimezone(this.userData.IsAutoTimezoneEnabled());
            userData.SetPushNotification(this.userData.IsPushNotificationEnabled());
            userData.SetCountry(this.userData.GetCountry());
            userData.SetTimezone(this.userData.GetTimezone());

            Logger.d("on Sign up async: Update User Profile");
            apiClient.saveUserData(context, userData, false);

            // Clear the locally stored data when user data is already present.
            if (PairingManager.getInstance().getUserData(context) != null) {
                // Each database clear has its own try, so a failure in one does not skip the
                // other. A failure later in the block skips its remaining steps but not the
                // storing of the new user.
                try {
                    try {
                        ServerDataHelper.getInstance(context).clearAllData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        NabuDataHelper.getInstance(context).clearAllData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    context.stopService(new Intent(context, SyncService.class));
                    context.stopService(new Intent(context, BLETaskService.class));
                    NabuPrefs.remove(context, "WECHAT_LOGIN");
                    NabuPrefs.remove(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
                    NabuPrefs.remove(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
                    PairingManager.getInstance().clearAll(context);
                    NabuSettingsManager.getInstance().clearSettings(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stored after the cleanup, so clearAll cannot remove the new user.
            PairingManager.getInstance().setUserData(context, userData);

            if (context != null)
                context.startService(new Intent(context, RegisterPushServicesService.class));

            try {
                if (userData.GetEmailLoginCount() > 0) {
                    userData.GetEmailLogin(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (NotLoggedInException | CopException | InvalidTokenException e) {
            // Only these exception types end the task here; other exceptions inside the block are
            // caught locally.
            e.printStackTrace();
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Runs on the main thread; with a null callback the result is dropped.
     */
    protected void onResult(Boolean result) {
        if(callback != null)
        {
            if(!result)
                callback.onError(errorMessage);
            else
                callback.onSuccess();
        }
    }
}
