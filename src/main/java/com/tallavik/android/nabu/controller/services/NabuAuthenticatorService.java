/*
 * Bound service that lets other apps ask for authorization and push notifications through a
 * Messenger. Message 199 stores the client's request and runs AuthorizeTask, which opens either
 * the authorize screen or the splash screen. A BooleanFlag event later resumes or cancels the
 * request. Replies go out as message 300 to the client messenger held by SessionManager; the
 * session is then cleared and the service stops. Message 200 carries a JSON notification that is
 * shown and queued, and a static receiver answers band-list broadcasts.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.models.NabuBand;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.AppResources;
import com.tallavik.android.nabu.controller.holders.BooleanFlag;
import com.tallavik.android.nabu.controller.models.NabuNotification;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.notification.NotificationTask;
import com.tallavik.android.nabu.controller.tape.notification.NotificationTaskQueue;
import com.tallavik.android.nabu.controller.utils.NotificationUtils;
import com.tallavik.android.nabu.controller.utils.NotificationHelper;
import com.tallavik.android.nabu.controller.utils.SessionManager;
import com.tallavik.synapsesdk.HttpUtility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NabuAuthenticatorService extends Service {
    private final static String TAG = NabuAuthenticatorService.class.getSimpleName();

    /**
     * Binder handed out by onBind; messages from clients arrive at IncomingHandler.
     */
    private Messenger messenger = new Messenger(new NabuAuthenticatorService.IncomingHandler());
    NotificationManager notificationManager;

    /**
     * Request fields from the latest 199 or 200 message, read by AuthorizeTask,
     * startAuthorizeActivity and replyToClient.
     */
    String sessionToken;
    String clientId;
    String scope;
    AccountApi authApi;

    boolean debug = true;


    EventBusWrapper bleManager= EventBusWrapper.getInstance();
    public NabuAuthenticatorService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Registering lets the event bus deliver BooleanFlag events to onEventMainThread;
        // onDestroy undoes it.
        bleManager.register(this);

        if(authApi == null) {
            authApi = ServiceLocator.getInstance().getAccountApi();
        }
    }

    @Override
    public void onDestroy()
    {
        bleManager.unregister(this);

        authApi = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId)
    {
        if(notificationManager == null){
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    /**
     * Sign-in or sign-up for a held request posts true: the authorization goes on. Backing out of
     * the welcome screen posts false: the calling app is answered as for a cancel.
     */
    public void onEventMainThread(BooleanFlag flag) {
        if (flag.isEnabled()) {
            new AuthorizeTask().execute();
        } else {
            replyToClient("User Cancelled");
        }
    }

    /**
     * Needs clientId and scope from the pending request; if either is empty, only a debug log is
     * written and the client gets no reply. The argument goes out as REFRESH_TOKEN, while the
     * sessionToken field goes out as SESSION_TOKEN.
     */
    private void startAuthorizeActivity(String sessionToken)
    {
        if(TextUtils.isEmpty(clientId)){
            if(debug) Logger.e("ClientId is empty");
        }
        else if(TextUtils.isEmpty(scope)){
            if(debug) Logger.e("Scope is empty");
        }
        else{
            try {
                Class activityClass = Class.forName("com.tallavik.android.nabuutility.views.main.ActivityAuthorize");

                Intent intent = new Intent(NabuAuthenticatorService.this, activityClass);
                // NEW_TASK is required to start an activity from a service context. CLEAR_TOP with
                // SINGLE_TOP brings an existing authorize screen forward instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("CLIENT_ID", clientId);
                intent.putExtra("REFRESH_TOKEN", sessionToken);
                intent.putExtra("SCOPE", scope);
                intent.putExtra("SESSION_TOKEN", NabuAuthenticatorService.this.sessionToken);
                startActivity(intent);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void replyToClient(String msg){
        try {
            sendToClient(SessionManager.getInstance().getClientMessenger(), sessionToken, msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends message 300 with sessionToken and the result string under RESP5, then clears the
     * SessionManager session and stops the service. With a null client nothing is sent, cleared or
     * stopped, and send failures are only printed.
     */
    private void sendToClient(Messenger client, String sessionToken, String data) throws RemoteException {
        try {
            if (client != null) {
                if(debug){
                    Logger.e("sending to client");
                }
                Message reply = Message.obtain(null, 300);

                Bundle bundle = new Bundle();
                bundle.putString("sessionToken", sessionToken);
                bundle.putString("RESP5", data);
                reply.setData(bundle);
                if (client != null) {
                    client.send(reply);
                }
                SessionManager.getInstance().clear();

                stopSelf();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private byte[] decodeSmallIcon(String smallIconStr)
    {
        // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, which
        // handleMessage catches as a RuntimeException.
        byte[] small = Base64.decode(smallIconStr,0);
        return small;
    }

    private byte[] decodeLargeIcon(String largeIconStr)
    {
        byte[] large = Base64.decode(largeIconStr,0);
        return large;
    }

    public class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {

            switch (msg.what) {

                // client authorization request
                case 199: {
                    try
                    {

                        if(debug) {
                            Logger.e("received_client_auth_req");
                        }
                        // Stored so that replyToClient can later reach the client messenger
                        // through SessionManager.
                        SessionManager.getInstance().setClientMessage(msg);
                        clientId = msg.getData().getString("clientId");
                        scope = msg.getData().getString("scope");
                        sessionToken = msg.getData().getString("sessionToken");

                        // The network and account checks run off the main thread in AuthorizeTask.
                        new AuthorizeTask().execute();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }

                // Third-party notification. Every key except activity_name is required; a missing
                // key or bad Base64 drops the whole message before anything is shown or queued.
                case 200:{
                    clientId = msg.getData().getString("clientId");
                    scope = msg.getData().getString("scope");
                    sessionToken = msg.getData().getString("sessionToken");
                    String packageName = msg.getData().getString("packageName");
                    String notificationStr = msg.getData().getString("notification");

                    try {
                        JSONObject notificationObject = new JSONObject(notificationStr);

                        String title = notificationObject.getString("title");
                        String message = notificationObject.getString("message");

                        // If show_in_tray is false, the notification is only queued
                        boolean showInTray = notificationObject.getBoolean("show_in_tray");

                        String nabuIcon = notificationObject.getString("encoded_nabu_icon");

                        String smallIcon = notificationObject.getString("encoded_small_icon");

                        String largeIcon = notificationObject.getString("encoded_large_icon");

                        final String contentType = notificationObject.getString("content_type");

                        final String content = notificationObject.getString("content");

                        String activityName = "";
                        if(notificationObject.has("activity_name")) {
                            activityName = notificationObject.getString("activity_name");
                        }

                        byte[] smallIconBytes = decodeSmallIcon(smallIcon);
                        byte[] largeIconBytes = decodeLargeIcon(largeIcon);

                        // show the notification in the system tray
                        if (showInTray) {
                            NotificationHelper.showPushNotification(NabuAuthenticatorService.this, HttpUtility.getInstance().getOkHttpClient(), packageName, clientId, title, message, contentType, activityName, content, AppResources.NotificationIcons.ic_stat_communication_message, smallIconBytes, largeIconBytes);
                        }

                        // create NabuNotification object from the received data
                        NabuNotification n = NotificationUtils.buildNotificationWithType(NabuAuthenticatorService.this, packageName, clientId, title, message, nabuIcon);
                        // The notification is queued as a third-party task even when showInTray is
                        // false.
                        NotificationTaskQueue.getInstance(NabuAuthenticatorService.this).enqueue(new NotificationTask(NabuAuthenticatorService.this, NotificationTask.TASK_TYPE_PROCESS_THIRDPARTY_NOTIFICATION, n));

                    } catch (JSONException | RuntimeException e) {
                        e.printStackTrace();
                    }
                    break;
                }


                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Answers a band-list broadcast with the paired bands. Each band is copied into a NabuBand
     * (id, serial number, versions, model), and the array is sent as JSON in the ADDRESSES extra
     * of a second broadcast. With no paired bands, the extra holds an empty JSON array.
     */
    public static class LiveDataRequestReceiver extends BroadcastReceiver
    {
        Handler h  = new Handler();
        @Override
        public void onReceive (Context context, Intent intent)
        {
            Logger.e("Live Data Request Receiver started");
            // Broadcasts with any other action are ignored.
            if(intent != null && intent.getAction().equals("com.tallavik.android.nabu.devicelist.broadcast"))
            {


                Intent broadcasttBandHR = new Intent("com.razer.android.nabuopensdk.band.list");

                List<WearableDevice> pairedDevices = PairingManager.getInstance().getPairedDevices(context);
                NabuBand[] bands = new NabuBand[pairedDevices.size()];
                for (int i = 0; i< bands.length;i++)
                {
                    bands[i] = new NabuBand();
                    bands[i].bandId = pairedDevices.get(i).deviceId;
                    bands[i].serialNumber = pairedDevices.get(i).serialNumber;
                    bands[i].hardwareVersion = pairedDevices.get(i).hardwareVersion;
                    bands[i].softwareVersion = pairedDevices.get(i).softwareVersion;
                    bands[i].model = pairedDevices.get(i).model;
                }

                ObjectMapper mapper = new ObjectMapper();
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                String json = "";

                try {
                    json = mapper.writeValueAsString(bands);
                    Logger.e("Band list",json);
                    broadcasttBandHR.putExtra("ADDRESSES", json);
                    // If serialization fails, no broadcast is sent.
                    context.sendBroadcast(broadcasttBandHR);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the account check on a background thread; every failure path answers the client with a
     * text.
     */
    private class AuthorizeTask extends AsyncTask<Void, Void, Void>
    {
        protected Void authorize(Void... params)
        {
            try {
                // Offline, the client is answered at once, which also ends the session and the
                // service.
                if (CommonUtils.isNetworkConnected(getApplicationContext())) {
                    if (authApi == null) {
                        authApi = ServiceLocator.getInstance().getAccountApi();
                    }

                    // For a guest, the device id serves as the token for the authorize screen; an
                    // empty id leaves the request waiting with no reply. This local sessionToken
                    // shadows the field, which keeps the value the client sent.
                    if (authApi.isGuest(NabuAuthenticatorService.this)) {
                        String sessionToken = authApi.getDeviceId(NabuAuthenticatorService.this);

                        if (!TextUtils.isEmpty(sessionToken)) {
                            startAuthorizeActivity(sessionToken);
                        }
                    }

                    else {
                        try {
                            Intent nabuSession = new Intent(getApplicationContext(),
                                    Class.forName("com.tallavik.android.nabuutility.views.splash.ActivitySplash"));
                            // NEW_TASK together with CLEAR_TASK starts the splash screen in a
                            // fresh task, and TARGET_NABUSDK tells it which flow to run.
                            nabuSession.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            nabuSession.putExtra("EXTRA_TARGET", "TARGET_NABUSDK");
                            startActivity(nabuSession);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    replyToClient("NOT CONNECTED TO INTERNET");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any exception is reported to the client as its toString text.
                replyToClient(e.toString());
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            return authorize(voids);
        }
    }
}
