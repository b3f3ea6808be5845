/*
 * Stand-in for Baidu push's com.baidu.android.pushservice.PushManager (vendor download only, no
 * registry). Push stand-in, no network: startWork binds at once with a user id and channel id made
 * on the device (random, kept in private preferences) and reports it to the app's
 * PushMessageReceiver as onBind with error code 0. Written for this app.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences("baidu_push_stand_in", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        String channelId = prefs.getString("channel_id", null);
        if (userId == null || channelId == null) {
            userId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
            channelId = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
            prefs.edit().putString("user_id", userId).putString("channel_id", channelId).apply();
        }
        Intent bind = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        bind.setPackage(context.getPackageName());
        bind.putExtra(PushMessageReceiver.EXTRA_METHOD, "onBind");
        bind.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        bind.putExtra("app_id", apiKey);
        bind.putExtra("user_id", userId);
        bind.putExtra("channel_id", channelId);
        bind.putExtra("request_id", UUID.randomUUID().toString());
        context.sendBroadcast(bind);
    }
}
