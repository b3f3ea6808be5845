package com.tallavik.android.nabu.controller.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.utils.BindStatusUtils;

/**
 * Registers with GCM and Baidu push, and calls the revoke API once with both registration IDs.
 */
public class RegisterPushServicesService extends Service {
    private static final String LOG_TAG = RegisterPushServicesService.class.getSimpleName();

    private GoogleCloudMessaging gcm;
    String senderId = "YOUR_GCM_SENDER_ID";
    String registrationId;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    Handler handler;
    ServiceProvider apiClient;
    int retryCount = 2;
    /**
     * Reposts itself every 30000 ms until it succeeds or the shared counter runs out. Starting
     * from 2, a missing ID allows two reposts, while API errors allow three, because onError
     * checks > -1.
     */
    Runnable revokeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String regid = getRegistrationId(RegisterPushServicesService.this);
                String baiduRegId = NabuPrefs.getString2(RegisterPushServicesService.this, "BAIDU_REG_ID");
                if (!TextUtils.isEmpty(regid) && !TextUtils.isEmpty(baiduRegId)) {
                    apiClient.getRevokeApi().revokeToken(RegisterPushServicesService.this, regid, baiduRegId, new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            Logger.d("RevokeAPI Success:" + result);
                            // With this flag set, initPushServices no longer schedules the revoke
                            // on later starts.
                            NabuPrefs.setBoolean(RegisterPushServicesService.this, "REVOKE_API_CALLED", true);
                        }

                        @Override
                        public void onError(String message) {
                            Logger.d("RevokeAPI Failed: " + message);

                            if (retryCount > -1) {
                                handler.postDelayed(revokeRunnable, 30000);
                                retryCount--;
                            }
                        }
                    });
                } else {
                    if (retryCount > 0) {
                        handler.postDelayed(revokeRunnable, 30000);
                        retryCount--;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new handler is made on each start, on the thread that calls onStartCommand.
        handler = new Handler();
        apiClient = ServiceLocator.getInstance().getServiceProvider();
        initPushServices();
        return super.onStartCommand(intent, flags, startId);
    }

    private void initPushServices() {
        if (isPlayServicesAvailable()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            registrationId = getRegistrationId(this);

            // Registers only when no ID is stored or the stored ID belongs to a different app
            // version.
            if (TextUtils.isEmpty(registrationId)) {
                registerInBackground();
            }
        } else {
            Logger.e("No valid Google Play Services APK found.");
        }

        try {
            // Baidu work is started only when BindStatusUtils reports the device is not bound.
            if (!BindStatusUtils.isBound(this)) {
                PushManager.startWork(this, 0, "YOUR_BAIDU_API_KEY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first revoke attempt runs 30 s after start, which gives the GCM registration time to
        // store its ID.
        if (!NabuPrefs.getBoolean2(this, "REVOKE_API_CALLED")) {
            handler.postDelayed(revokeRunnable, 30000);
        }
    }

    /**
     * Checks whether the device has the Google Play Services APK.
     */
    private boolean isPlayServicesAvailable() {
        boolean isSupported = true;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Logger.e("This device is not supported.");
            isSupported = false;
        }

        return isSupported;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        // Stored in a private preferences file named after this class.
        final SharedPreferences prefs = getPrefs(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logger.e("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Logger.e("App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getPrefs(Context context) {
        return getSharedPreferences(
                LOG_TAG, Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new RegisterGcmTask().execute();
    }

    /**
     * gcm.register blocks, so it runs off the main thread.
     */
    private class RegisterGcmTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String msg;
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(RegisterPushServicesService.this);
                }
                Logger.e("registering gcm");
                registrationId = gcm.register(senderId);
                msg = "Device registered, registration ID=" + registrationId;
                Logger.e(msg);

                // The ID is stored only when the server callback reports success, so a failed send
                // leaves nothing stored and a later start registers and sends it again.
                sendRegIdToServer(registrationId);
            } catch (Exception ex) {
                // On any failure nothing is stored, so the next start registers again.
                msg = "BLEError :" + ex.getMessage();
                ex.printStackTrace();
            }

            return msg;
        }

        private void sendRegIdToServer(String deviceId) {
            apiClient.getDeviceTokenRequest().registerDeviceToken(RegisterPushServicesService.this, deviceId, "Google Play", new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Logger.e("GCM Server regid success");
                    // Persist the regID only when the server accepted it - no need to register again.
                    if (result) {
                        storeRegistrationId(RegisterPushServicesService.this, deviceId);
                    }
                }

                @Override
                public void onError(String message) {
                    Logger.e("GCM Server regid failed", message);
                }
            });
        }

        /**
         * Stores the registration ID and the app versionCode in the application's
         * {@code SharedPreferences}.
         *
         * @param context application's context.
         * @param regId   registration ID
         */
        private void storeRegistrationId(Context context, String regId) {
            final SharedPreferences prefs = getPrefs(context);
            int appVersion = getAppVersion(context);
            Logger.e("Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            // commit writes synchronously on the thread that delivers the server callback.
            editor.commit();
        }
    }
}
