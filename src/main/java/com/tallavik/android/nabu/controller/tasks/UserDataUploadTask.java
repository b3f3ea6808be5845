/*
 * Uploads a UserDataV7 object to the account API on a background thread and reports the outcome to
 * a UserDataUploadListener on the main thread. sendUserData calls saveUserData with the overwrite
 * flag and keeps the message of any caught exception. deliverResult then calls onSuccess with the
 * same object that was sent, or onError with that message.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;

public class UserDataUploadTask extends AsyncTask<Void, Void, Boolean> {
    UserDataV7 userData;
    AccountApi apiClient;
    String errorMessage;
    Context context;
    UserDataUploadListener listener;
    /**
     * Passed unchanged to saveUserData as its third argument.
     */
    boolean overwrite;
    public UserDataUploadTask(WeakReference<Context> context, UserDataV7 userData, boolean overwrite, UserDataUploadListener listener) {
        this.context = context.get();
        this.listener = listener;
        this.userData = userData;
        this.overwrite = overwrite;
        this.apiClient =  ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return sendUserData(params);
    }

    /**
     * The value returned by saveUserData is only logged. Success means none of the three caught
     * exceptions was thrown; any of them makes the result false and sets errorMessage.
     */
    protected Boolean sendUserData(Void... voids) {
        try {
            Logger.e("" + apiClient.saveUserData(context, userData, overwrite));
            return true;
        } catch (NotLoggedInException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        } catch (CopException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        } catch (InvalidTokenException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The listener is called without a null check, so every caller must supply one.
     */
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            listener.onError(errorMessage);
        } else {
            listener.onSuccess(userData);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    public interface UserDataUploadListener {
        void onSuccess(UserDataV7 userData);
        void onError(String errorMessage);
    }

}
