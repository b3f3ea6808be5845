/*
 * Signs a user in on a background thread and, on success, loads the account's user data and stores
 * it locally, first clearing everything kept for a previously stored user. signIn runs the login
 * and turns failures into a message for AuthCallback.onError. It then fetches the user data,
 * adjusts its timezone, wipes old databases, services and preferences when earlier data exists,
 * saves the new data and starts push registration. onPostExecute passes the result to
 * deliverResult on the main thread, which picks onSuccess or onError.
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
import com.tallavik.android.nabu.base.db.dao.ServerDataHelper;
import com.tallavik.android.nabu.base.db.nabudata.NabuDataHelper;
import com.tallavik.android.nabu.base.util.PrefKeys;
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
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

public class SignInTask extends AsyncTask<String, Void, Boolean> {
    String loginId;
    String password;
    AccountApi apiClient;
    String errorMessage;
    Context context;
    AuthCallback callback;
    /**
     * The context is taken from the weak reference once and may be null; several steps below are
     * skipped when it is.
     */
    public SignInTask(WeakReference<Context> context, String loginId, String password, AuthCallback callback) {
        this.context = context.get();
        this.loginId = loginId;
        this.password = password;
        this.callback = callback;
        this.apiClient =  ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return signIn(params);
    }

    protected Boolean signIn(String... strings) {
        boolean success = true;
        try {
            success = apiClient.signIn(context, loginId, password, true);
        } catch (LoginIDNotVerifiedException e) {
            Logger.d("Sign in", e.getMessage());
            success = false;
            // Packs the registration key preference name and the key carried by the exception into
            // one comma-separated string, so onError receives both in a single message.
            errorMessage =  PrefKeys.registrationKey + "," + e.GetRegistrationKey();
        }catch (AuthenticationException e) {
            Logger.d("Sign in", e.getMessage());
            success = false;
            errorMessage = e.getMessage();
        }
        Logger.d("Sign in", "Sign in success: " + success);
        // On failure, an empty message, or one containing the text of an UnknownHostException, is
        // replaced with the localized sign-in failure string. Other messages pass through
        // unchanged, and nothing is replaced when the context is null.
        if (!success) {
            if (TextUtils.isEmpty(errorMessage) && context != null) {
                errorMessage = context.getString(AppResources.StringResources.sign_in_is_not_successful_);
            } else if (errorMessage != null && errorMessage.contains("java.net.UnknownHostException") && context != null){
                errorMessage = context.getString(AppResources.StringResources.sign_in_is_not_successful_);
            }
            return success;
        } else {
            UserDataV7 userData = null;
            try {
                // Without a context no user data is fetched, so userData stays null and the task
                // returns false below with no message set.
                if (context != null)
                    userData = apiClient.getUserData(context);

                if (userData == null) {
                    if (context != null)
                        errorMessage = context.getString(AppResources.StringResources.no_user_data_found_);
                    return false;
                } else {
                    Logger.d("User Data:" + apiClient.getCurrentUser(context).GetId());
                    // The device's default zone id replaces the timezone on the fetched object
                    // only when automatic timezone is on, before that object is stored below.
                    if (userData.IsAutoTimezoneEnabled()) {
                        userData.SetTimezone(TimeZone.getDefault().getID());
                    }

                    // a previous user's data is still stored: clear it first
                    if (PairingManager.getInstance().getUserData(context) != null) {
                        // Each clearing step sits in its own try so that a failing store does not
                        // abort the sign-in. The inner try around NabuDataHelper lets the service
                        // stops and preference removals still run if that clear fails. A failure
                        // in any later step skips the rest of this block.
                        try {
                            ServerDataHelper.getInstance(context).clearAllData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            try {
                                NabuDataHelper.getInstance(context).clearAllData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            context.stopService(new Intent(context, SyncService.class));
                            context.stopService(new Intent(context, BLETaskService.class));
                            NabuPrefs.remove(context, "WECHAT_LOGIN");
                            // These two stamps are the modified-range bounds that SleepSyncTask
                            // widens and reads when rebuilding daily history, so they are removed
                            // along with the previous user's other state.
                            NabuPrefs.remove(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
                            NabuPrefs.remove(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
                            NabuPrefs.setBoolean(context, "REVOKE_API_CALLED", false);
                            NabuPrefs.remove(context, "HAS_USER_LEARNED_ALARM_NABU_R");
                            NabuPrefs.remove(context, "HAS_USER_LEARNED_ALARM_NABU_X");

                            PairingManager.getInstance().clearAll(context);
                            NabuSettingsManager.getInstance().clearSettings(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The data is stored whether or not old data was cleared; the changed flag is
                    // set and the last reported timezone is forgotten alongside it.
                    PairingManager.getInstance().setUserData(context, userData);
                    NabuPrefs.setBoolean(context, PrefKeys.userDataChangedKey, true);
                    NabuPrefs.remove(context, "LAST_TIME_ZONE_REPORTED");
                    if (context != null) {
                        // Push registration starts only after the new user data has been stored.
                        context.startService(new Intent(context, RegisterPushServicesService.class));
                    }
                    try {
                        if (userData.GetEmailLoginCount() > 0) {
                            userData.GetEmailLogin(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            } catch (NotLoggedInException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return false;
            } catch (CopException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return false;
            } catch (InvalidTokenException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return false;
            }
        }
    }

    /**
     * With no callback the result is dropped; otherwise false goes to onError with errorMessage
     * and true goes to onSuccess.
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
