/*
 * Fetches the account's UserDataV7 from AccountApi off the main thread and reports it to the
 * listener on the main thread. For three specific exception types, the message is recorded and the
 * error printed. When no user data arrived, the listener's onError receives that recorded message.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;

public class UserDataLoadTask extends AsyncTask<Void, Void, Boolean> {
    public interface UserDataListener{
        void onUserData(UserDataV7 userData);
        void onError(String msg);
    }

    UserDataV7 userData;
    Context context;
    UserDataListener listener;
    AccountApi apiClient;
    String errorMessage;

    public UserDataLoadTask(final WeakReference<Context> contextWR, UserDataListener listener){
        context = contextWR.get();
        this.listener = listener;
        apiClient = ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Only the three listed exception types are caught. If getUserData returns null
            // without throwing, errorMessage stays null.
            userData = apiClient.getUserData(context);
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

        return null;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        notifyResult(isSuccess);
    }

    protected void notifyResult(Boolean isSuccess) {
        // listener must be non-null, because it is called here without a check.
        if (userData != null) {
            listener.onUserData(userData);
        } else {
            listener.onError(errorMessage);
        }
        super.onPostExecute(isSuccess);
    }
}
