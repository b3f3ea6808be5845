/*
 * Handles incoming cloud-messaging intents on an IntentService worker thread. For a data message
 * whose "action" extra is "revoke", it logs the user out on this device. onHandleIntent sorts
 * intents by message type and releases the wakeful receiver's wake lock when done. revokeSession
 * tears down sync, Bluetooth links, stored data and preferences, then either ends the process or
 * returns to the welcome screen, depending on WhiteListChecker.
 */
package com.tallavik.android.nabuutility.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.ServerDataHelper;
import com.tallavik.android.nabu.base.db.nabudata.NabuDataHelper;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.ble.service.NewGattService;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskService;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabu.controller.utils.WhiteListChecker;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.synapsesdk.HttpUtility;
import com.tallavik.synapsesdk.UserDataV7;

import okhttp3.OkHttpClient;

public class GcmIntentService extends IntentService {

    final OkHttpClient httpClient = HttpUtility.getInstance().getOkHttpClient();

    public GcmIntentService() {
        // The string passed to IntentService names its worker thread.
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Fetched lazily on the first data message and kept for later intents handled by this service
     * instance.
     */
    NotificationManager notificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent with no extras is skipped entirely, including the wake-lock release below.
        if (null != extras) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            Logger.e("GCM: on handle intent service");

            String messageType = gcm.getMessageType(intent);
            if (!extras.isEmpty()) {

                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals
                        (messageType)) {

                    Logger.e("GCM: error");

                } else if (GoogleCloudMessaging.
                        MESSAGE_TYPE_DELETED.equals(messageType)) {
                    Logger.e("GCM: deleted");
                } else if (GoogleCloudMessaging.
                        MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    if (notificationManager == null) {
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    }

                    Logger.e(CommonUtils.concat("GCM: ", extras.toString()));

                    // Action names are matched ignoring case, so "REVOKE" also triggers
                    // revokeSession; the other recognised names have empty branches.
                    if (extras.containsKey("action")) {
                        String action = extras.getString("action");
                        if (TextUtils.isEmpty(action)) {

                        } else {
                            if (action.equalsIgnoreCase("revoke")) {
                                revokeSession();
                            } else if (action.equalsIgnoreCase("custom_notification")) {
                            } else if (action.equalsIgnoreCase("nabu_icons_update")) {
                            } else if (action.equalsIgnoreCase("razer_notification")) {
                            }
                        }
                    }
                }

            }
            // Ends the wake lock that WakefulBroadcastReceiver took when it started this service.
            // It runs for send-error, deleted and data messages alike.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Sync and device links are stopped before the session and local databases are cleared. Any
     * exception outside the two inner try blocks aborts the remaining steps and is only printed.
     */
    private void revokeSession() {
        try {
            AppUtils.cancelSyncAlarm(this);
            stopService(new Intent(this, SyncService.class));
            BleCommandSender sender = BleCommandSender.getInstance();
            // Sends a disconnect to each address PairingManager still lists as pending, before its
            // pairing records are cleared further down.
            for(String deviceAddr : PairingManager.getInstance().getPendingAddresses()){
                sender.sendDisconnect(this,deviceAddr);
            }
            ServiceLocator.getInstance().getAccountApi().clearSession(this);
            // Each database clear has its own try, so a failure in one still lets the other and
            // the remaining steps run.
            try {
                ServerDataHelper.getInstance(this).clearAllData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                NabuDataHelper.getInstance(this).clearAllData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.stopService(new Intent(this, NewGattService.class));
            this.stopService(new Intent(this, BLETaskService.class));
            NabuPrefs.remove(this, "WECHAT_LOGIN");
            NabuPrefs.remove(this, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
            NabuPrefs.remove(this, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
            NabuPrefs.setBoolean(this, "REVOKE_API_CALLED", false);
            PairingManager.getInstance().clearAll(this);
            NabuSettingsManager.getInstance().clearSettings(this);
            PairingManager.getInstance().setUserData(this, (UserDataV7) null);
            // Set last, so this flag only becomes true once every step above has completed without
            // an escaping exception.
            NabuPrefs.setBoolean(this, "TOKEN_REVOKED", true);

            // When the whitelist check is off, the process ends. Otherwise the welcome screen
            // opens in a new task with CLEAR_TOP; the new-task flag is needed because a service
            // has no activity to start from.
            if (!WhiteListChecker.isEnabled(this)) {
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                //goes to welcome if whitelist checker enabled
                Intent intent = new Intent(this, ActivityWelcome.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
