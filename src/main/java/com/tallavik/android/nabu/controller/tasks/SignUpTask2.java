/*
 * Obtains an access token for the email and password on an AsyncTask worker thread and saves it,
 * then signs in and fetches the server user data. It copies the profile fields from the userData
 * given to the constructor onto that data and saves it. It then stores the data through
 * PairingManager, after clearing any previous user's local data, and reports to an AuthCallback on
 * the main thread. Each failing step sets errorMessage and returns false, and onPostExecute hands
 * the Boolean to notifyResult.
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
import com.tallavik.android.nabu.controller.utils.UserPrefs;
import com.tallavik.synapsesdk.AuthenticationException;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.LoginIDNotVerifiedException;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;

public class SignUpTask2 extends AsyncTask<String, Void, Boolean>{
    AccountApi apiService;
    Context context;
    AuthCallback callback;

    String email;
    String password;
    UserDataV7 userData;
    String errorMessage;

    public SignUpTask2(WeakReference<Context> context, String email, String password, UserDataV7 userData, AuthCallback callback){
        // Resolved once into a strong field. A cleared reference leaves context null, and the
        // later null checks then skip error texts and service starts.
        this.context = context.get();
        this.email = email;
        this.password = password;
        this.userData = userData;
        this.callback = callback;
        apiService = ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(String... booleans) {
        // accessToken starts empty, so an AuthenticationException from authenticate leads into the
        // failure branch below with its message kept.
        String accessToken = "";
        try {
            accessToken = apiService.authenticate(context, email, password);
        } catch (AuthenticationException e) {
            Logger.d("SignUp", e.getMessage());
            errorMessage = e.getMessage();
        }
        Logger.d("SignUp","Sign up token received: " + !TextUtils.isEmpty(accessToken));

        if (TextUtils.isEmpty(accessToken))
        {
            // If no message was captured, the generic account-creation failure text is used. A
            // message containing java.net.UnknownHostException is replaced by the sign-in failure
            // text instead. With context null, neither text is set and errorMessage stays as it
            // was.
            if (TextUtils.isEmpty(errorMessage) && context != null)
                errorMessage = context.getString(AppResources.StringResources.creating_an_account_is_not_successful_);
            else if (errorMessage != null && errorMessage.contains("java.net.UnknownHostException") && context != null)
                errorMessage = context.getString(AppResources.StringResources.sign_in_is_not_successful_);

            return false;
        }
        else
        {
            // save access token to prefs
            UserPrefs.setAccessToken(context, accessToken);
            // The token is saved before sign-in, so it stays in prefs even when the sign-in below
            // fails and false is returned.
            boolean loginSuccess = false;
            try
            {
                // Exceptions from signIn are only printed and do not set errorMessage. Every
                // sign-in failure is therefore reported with the account-creation failure text, or
                // with a null message if context is gone.
                loginSuccess = apiService.signIn(context, email, password, true);
                Logger.d("Login success: " + loginSuccess);
            }
            catch (AuthenticationException ex)
            {
                ex.printStackTrace();
            }
            catch (LoginIDNotVerifiedException ex)
            {
                ex.printStackTrace();
            }

            if (!loginSuccess)
            {
                if (context != null)
                    errorMessage = context.getString(AppResources.StringResources.creating_an_account_is_not_successful_);
                return false;
            }
            else
            {
                try
                {
                    // Any NotLoggedInException, CopException or InvalidTokenException thrown in
                    // this block returns false with that exception's message and skips the
                    // remaining steps.
                    UserDataV7 userDataV7 = null;
                    if (context != null) {
                        userDataV7 = apiService.getUserData(context);
                    }
                    if (userDataV7 == null) {
                        if (context != null) {
                            errorMessage = context.getString(AppResources.StringResources.no_user_data_found_);
                        }
                        return false;
                    }
                    // Thirteen profile fields are overwritten from the constructor's userData,
                    // which must be non-null here. All other fields keep their server values.
                    userDataV7.SetFirstName(userData.GetFirstName());
                    userDataV7.SetLastName(userData.GetLastName());
                    userDataV7.SetWeightFitnessUnit(userData.GetWeightFitnessUnit());
                    userDataV7.SetHeightFitnessUnit(userData.GetHeightFitnessUnit());
                    userDataV7.SetWeight(userData.GetWeight());
                    userDataV7.SetHeight(userData.GetHeight());
                    userDataV7.SetBirthdate(userData.GetBirthdate());
                    userDataV7.SetGender(userData.GetGender());
                    userDataV7.SetAutoLocation(userData.IsAutoLocationEnabled());
                    userDataV7.SetAutoTimezone(userData.IsAutoTimezoneEnabled());
                    userDataV7.SetPushNotification(userData.IsPushNotificationEnabled());
                    userDataV7.SetCountry(userData.GetCountry());
                    userDataV7.SetTimezone(userData.GetTimezone());
                    
                    Logger.d("on Sign up async: Update User Profile");
                    apiService.saveUserData(context, userDataV7, false);

                    // As in sign-in, an existing stored user triggers a full local reset first.
                    // Each database clear is wrapped separately, and the outer try keeps a cleanup
                    // failure from failing the sign-up.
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

                    // Reads the first email login only when one exists, and exceptions are
                    // swallowed, so this step cannot change the result.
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
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    return false;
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
                    return false;
                }
                // Reached only when every step above finished without a caught checked exception,
                // so the callback gets onSuccess.
                return true;
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success){
        notifyResult(success);
    }

    protected void notifyResult(Boolean result)
    {
        // A false result calls onError with errorMessage, which can be null when context was gone.
        // With no callback the result is dropped.
        if (callback != null)
        {
            if (!result)
                callback.onError(errorMessage);
            else
                callback.onSuccess();
        }
    }
}
