/*
 * Signs the user out on a background thread. It ends the account session, clears both local data
 * helpers, stops the BLE and sync services, removes stored preference keys, and resets pairing,
 * settings and user data. The steps run in a fixed order. The task returns true whenever it
 * reaches the end, so on completion the callback gets onSuccess.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.ServerDataHelper;
import com.tallavik.android.nabu.base.db.nabudata.NabuDataHelper;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.service.NewGattService;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskService;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;

public class LogoutTask extends AsyncTask<String, String, Boolean> {
    AccountApi apiClient;
    Context context;
    AuthCallback callback;
    String failureMessage;

    public LogoutTask(final WeakReference<Context> contextWR, AuthCallback callback) {
        super();
        context = contextWR.get();
        this.callback = callback;
        apiClient = ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // With a network connection, clearSession is called and any failure is only printed.
        // Offline, refreshSession is called instead, outside any try block.
        if (CommonUtils.isNetworkConnected(context)) {
            try {
                apiClient.clearSession(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            apiClient.refreshSession(context);
        }

        // Each data clear has its own try block, so a failure in one still lets the other run.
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

        // The services are stopped through the context, so it must still be non-null at this
        // point.
        context.stopService(new Intent(context, NewGattService.class));
        context.stopService(new Intent(context, BLETaskService.class));

        context.stopService(new Intent(context, SyncService.class));

        NabuPrefs.remove(context, "WECHAT_LOGIN");
        NabuPrefs.remove(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
        NabuPrefs.remove(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
        // REVOKE_API_CALLED is set to false rather than removed, unlike the other keys.
        NabuPrefs.setBoolean(context, "REVOKE_API_CALLED", false);
        NabuPrefs.remove(context, "HAS_USER_LEARNED_ALARM_NABU_R");
        NabuPrefs.remove(context, "HAS_USER_LEARNED_ALARM_NABU_X");
        NabuPrefs.remove(context, "OAUTH_ACCESS_TOKEN");

        PairingManager.getInstance().clearAll(context);
        NabuSettingsManager.getInstance().clearSettings(context);
        // User data is reset last, after pairing and settings have been cleared.
        PairingManager.getInstance().setUserData(context, (UserDataV7) null);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        notifyResult(isSuccess);
    }

    /**
     * isSuccess chooses between onError and onSuccess. A null callback receives nothing.
     */
    protected void notifyResult(Boolean isSuccess) {
        if (callback != null) {
            if (!isSuccess) {
                callback.onError(failureMessage);
            } else {
                callback.onSuccess();
            }
        }
    }
}
