/*
 * Handles the push SDK's callbacks. Most of them only log. A bind result records the bound state
 * and, on success, registers the user and channel ids with the app's server as a device token. A
 * pushed message whose action is "revoke" logs the user out. Logout tears down the sync alarm and
 * services, BLE connections, local databases, the session and preferences, then either ends the
 * process or reopens the welcome screen.
 */
package com.tallavik.android.nabuutility.receivers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.ble.service.NewGattService;
import com.tallavik.android.nabu.base.db.dao.ServerDataHelper;
import com.tallavik.android.nabu.base.db.nabudata.NabuDataHelper;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskService;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabu.controller.utils.BindStatusUtils;
import com.tallavik.android.nabu.controller.utils.WhiteListChecker;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.synapsesdk.HttpUtility;

import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends PushMessageReceiver {
    NotificationManager notificationManager = null;

    /**
     * These initializers run when the receiver instance is created, so the service locator and
     * HTTP utility must be usable by then.
     */
    ServiceProvider apiClient = ServiceLocator.getInstance().getServiceProvider();
    OkHttpClient httpClient = HttpUtility.getInstance().getOkHttpClient();


    @Override
    public void onNotificationArrived(Context context, String s, String s1, String s2) {
        Logger.d("onNotificationArrived  title=\"" + s + "\" description=\""
                + s1 + "\" customContent=" + s2);
    }

    /**
     * 绑定请求的结果通过onBind返回。
     *
     * @param context   BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appid     应用id
     * @param userId    应用user id
     * @param channelId 应用channel id
     * @param requestId 向服务端发起的请求id
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        Logger.d("BAIDU: " + responseString);

        // Only errorCode 0 counts as success; any other code leaves the bound state and stored id
        // unchanged.
        if (errorCode == 0) {
            BindStatusUtils.setBound(context, true);
            // 绑定成功
            NabuPrefs.setString(context, "BAIDU_REG_ID", userId + "," + channelId);
            // The registration result is only logged; a failure is not retried here.
            apiClient.getDeviceTokenRequest().registerDeviceToken(context, userId + "," + channelId,
                    "baidu",
                    new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean b) {
                            Logger.e("BAIDU: Baidu Server regid success");
                        }

                        @Override
                        public void onError(String s) {
                            Logger.e("BAIDU: Baidu Server regid failed. ERROR= " + s);
                        }
                    });
        }
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        String messageString = "message=\"" + message
                + "\" customContentString=" + customContentString;
        Logger.d("BAIDU: " + messageString);
        try {
            // The message body, not customContentString, is parsed; text that is not JSON throws
            // JSONException, which is logged and otherwise ignored.
            JSONObject customJson = new JSONObject(message);
            if (customJson != null) {
                if (notificationManager == null)
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Only the "action" key is read, and it is compared ignoring case, so "REVOKE"
                // also logs out.
                if (customJson.has("action")) {
                    String action = customJson.getString("action");
                    if (!TextUtils.isEmpty(action)) {
                        if (action.equalsIgnoreCase("revoke")) {
                            logout(context);
                        } else if (action.equalsIgnoreCase("third_party_notification")) {

                        } else if (action.equalsIgnoreCase("nabu_icons_update")) {

                        } else if (action.equalsIgnoreCase("razer_notification")) {

                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = "title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Logger.d("BAIDU: " + notifyString);

        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                if (customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Logger.d("BAIDU: " + responseString);
    }

    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Logger.d("BAIDU: " + responseString);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        Logger.d("BAIDU: " + responseString);

    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Logger.d("BAIDU: " + responseString);
        // The bound flag is cleared only when unbinding succeeds.
        if (errorCode == 0) {
            BindStatusUtils.setBound(context, false);
        }
    }

    private void logout(Context context) {
        try {
            // Sync is cancelled and stopped first, so no sync starts while data is being cleared.
            AppUtils.cancelSyncAlarm(context);
            context.stopService(new Intent(context, SyncService.class));
            BleCommandSender tapeController = BleCommandSender.getInstance();
            // Each pending device is sent a disconnect while the BLE services are still running;
            // those services are stopped only near the end.
            for (String address : PairingManager.getInstance().getPendingAddresses()) {
                tapeController.sendDisconnect(context, address);
            }
            ServiceLocator.getInstance().getAccountApi().clearSession(context);
            // Each database clear has its own try, so a failure in one does not skip the other or
            // the remaining teardown.
            try {
                ServerDataHelper.getInstance(context).clearAllData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                NabuDataHelper.getInstance(context).clearAllData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            context.stopService(new Intent(context, NewGattService.class));
            context.stopService(new Intent(context, BLETaskService.class));
            NabuPrefs.remove(context, "WECHAT_LOGIN");
            NabuPrefs.remove(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
            NabuPrefs.remove(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
            // REVOKE_API_CALLED is reset and TOKEN_REVOKED set, leaving a record of the revoke for
            // code that reads these preferences.
            NabuPrefs.setBoolean(context, "REVOKE_API_CALLED", false);
            // Pairing, settings and user data are all cleared, so later receivers such as
            // AlarmReceiver find no selected device.
            PairingManager.getInstance().clearAll(context);
            NabuSettingsManager.getInstance().clearSettings(context);
            PairingManager.getInstance().setUserData(context, null);
            NabuPrefs.setBoolean(context, "TOKEN_REVOKED", true);
            // With the whitelist check off the process ends; otherwise the welcome screen opens,
            // and FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
            // activity.
            if (!WhiteListChecker.isEnabled(context)) {
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                Intent startIntent = new Intent(context, ActivityWelcome.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }
        } catch (Exception e) {
            // An exception from any unguarded step stops the rest of the logout, and it is only
            // printed.
            e.printStackTrace();
        }

    }
}
