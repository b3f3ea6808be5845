/*
 * Gates app start behind a EULA dialog with tappable links, then checks the Android version and
 * BLE support. It holds the user on ActivityUninstall (request 202) while a lite package is
 * installed, and otherwise checks the login state after 500 ms to choose between the welcome flow
 * and the main screen. For a logged-in, registered user it refreshes an expired token with
 * AutoLoginTask, fetches band details and runs a background server sync in SyncTask, after which
 * openMain starts services and alarms and launches ActivityMain. The shared handler carries the
 * delayed steps, and the backPressed flag stops openMain once the user has backed out.
 */
package com.tallavik.android.nabuutility.views.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.models.NabuBand;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.sqlite.IconDbHelper;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.util.AppPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.CountryFinderService;
import com.tallavik.android.nabu.controller.services.SyncGoalService;
import com.tallavik.android.nabu.controller.services.TimeZoneChangedReportService;
import com.tallavik.android.nabu.controller.services.UploadPendingHandshakeService;
import com.tallavik.android.nabu.controller.services.UserProfileService;
import com.tallavik.android.nabu.controller.tasks.AuthCallback;
import com.tallavik.android.nabu.controller.tasks.AutoLoginTask;
import com.tallavik.android.nabu.controller.utils.DeviceDataUtils;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.prefs.PulseAlarmScheduler;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.signin.ActivityUnverifiedAccount;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivitySplash extends BaseActivity {

    /**
     * Read only in onResume: when true, each resume reruns checkLoginState.
     */
    boolean needsRefresh = false;
    /**
     * Created with the activity, so posted runnables run on its thread; it holds the 500 ms start
     * delay and the one-minute login timeout, which openWelcome and openMain drop with
     * removeCallbacksAndMessages.
     */
    Handler handler = new Handler();
    /**
     * Set in onBackPressed and cleared in onResume; while true openMain does nothing, so a late
     * sync result or timeout cannot open the main screen after the user left.
     */
    boolean backPressed = false;
    /**
     * True from the start of AutoLoginTask until either of its callbacks runs; the timeout
     * runnable checks it so it cancels and opens main only while login is still pending.
     */
    boolean isLoggingIn = false;

    /**
     * Preference key holding whether the EULA was accepted.
     */
    private final String eulaKey = "EULA_ACCEPT";
    private boolean eulaAccepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_splash);

        // Asking for a writable database makes the helper create or upgrade the icon database now,
        // before later screens use it.
        IconDbHelper.getInstance(this).getWritableDatabase();

        eulaAccepted = NabuPrefs.getBoolean2(this, eulaKey);
        if (eulaAccepted) {
            checkCompatibilityAndStart();
        } else {
            // Reached only while the EULA is still unaccepted, that is before checkLoginState has
            // ever run to build notification configs.
            NotificationWhiteListManager.getInstance().ensureDefaultWhiteList(this);
            SpannableString eulaMessage = new SpannableString(getString(R.string.eula_message));
            // Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses in the
            // message into clickable spans.
            Linkify.addLinks(eulaMessage, Linkify.ALL);

            // Not cancelable, so the only ways out are Agree, which continues, or Disagree, which
            // finishes the activity.
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkCompatibilityAndStart();
                            // The flag is stored only on Agree, so disagreeing or leaving the app
                            // shows the dialog again on the next launch.
                            NabuPrefs.setBoolean(ActivitySplash.this, eulaKey, true);
                        }
                    }).setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setMessage(eulaMessage).setCancelable(false).create();
            dlg.show();

            // The message TextView exists only after show(), so the lookup must follow it;
            // LinkMovementMethod makes the linkified spans react to taps.
            TextView messageView = (TextView) dlg.findViewById(android.R.id.message);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    /**
     * Runs once the EULA is accepted. A device below API 18 or without BLE gets a blocking dialog
     * whose OK finishes the activity. Otherwise the flow either waits on ActivityUninstall or
     * checks login after a delay.
     */
    private void checkCompatibilityAndStart() {
        Intent countryFinderService = new Intent(this, CountryFinderService.class);
        // Started before the compatibility checks, so it runs even on a device that is then
        // rejected.
        startService(countryFinderService);
        if (Build.VERSION.SDK_INT < 18) {
            //BLE only works on Android 4.3+
            new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.the_razer_nabu_is_not_compatible_)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        } else if (!CommonUtils.hasBluetoothLe(this)) {
            new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.your_phone_do_not_support_ble_protocol_).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        } else {
            // WECHAT_LOGIN is removed only when it is set and the stored user data passes
            // AppUtils.hasVerifiedLogin; otherwise it stays for later launches.
            if (NabuPrefs.getBoolean2(this, "WECHAT_LOGIN") && AppUtils.hasVerifiedLogin(PairingManager.getInstance().getUserData(this))) {
                NabuPrefs.remove(this, "WECHAT_LOGIN");
            }
            // While that package is installed the flow waits on ActivityUninstall;
            // onActivityResult goes on with checkLoginState on RESULT_OK and finishes on any other
            // result.
            if (CommonUtils.isPackageInstalled(this, "com.tallavik.android.nabuutilitylite")) {
                Intent intent = new Intent(this, ActivityUninstall.class);
                startActivityForResult(intent, 202);
            } else {
                // Posted on handler, so the login check runs on this activity's thread 500 ms
                // later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkLoginState();
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onResume() {
        // Routing is redone on return only when needsRefresh is set; backPressed is reset so a
        // user who came back can reach openMain again.
        if (needsRefresh) {
            checkLoginState();
        }
        backPressed = false;
        super.onResume();
    }

    /**
     * Routes the user. A first run goes to welcome. A logged-in, registered user with an expired
     * token and network runs AutoLoginTask, and with a valid token and network fetches bands then
     * syncs. Either case with no network opens main directly, and anyone else goes to welcome.
     * Notification configs are rebuilt first whenever CommonUtils.isFirstNotification returns
     * false.
     */
    private void checkLoginState() {
        if (!CommonUtils.isFirstNotification(this)) {
            saveNotificationConfigs(this);
        }
        if (CommonUtils.isFirstRun(this)) {
            AppPrefs.storeUserAgent(this);
            openWelcome();
        } else if (apiService.isLoggedIn(this) && apiService.isRegistered(this)) {
            final AutoLoginTask autoLoginTask;
            // expiry is compared with System.currentTimeMillis(), so it is in epoch milliseconds;
            // with expiry 1000 and now 1001 the token counts as expired and login is refreshed.
            long expiry = apiService.getCopToken(this).expiry;
            if (System.currentTimeMillis() > expiry) {
                if (CommonUtils.isNetworkConnected(this)) {
                    // The task holds the activity only through a WeakReference, so a pending login
                    // does not keep a finished splash alive.
                    autoLoginTask = new AutoLoginTask(new WeakReference<>(ActivitySplash.this), new AuthCallback() {
                        @Override
                        public void onSuccess() {
                            isLoggingIn = false;
                            // After a successful refresh the band details are fetched and saved;
                            // the sync runs whether the fetch succeeds or fails, and SyncTask then
                            // calls openMain.
                            apiCache.getBandDetailsRequest().fetchBandDetails(ActivitySplash.this, new Callback<NabuBand[]>() {
                                @Override
                                public void onSuccess(NabuBand[] result) {
                                    DeviceDataUtils.saveBands(ActivitySplash.this, result);
                                    new SyncTask().execute();
                                }

                                @Override
                                public void onError(String errorString) {
                                    Logger.d(errorString);
                                    new SyncTask().execute();
                                }
                            });
                        }

                        @Override
                        public void onError(String errorString) {
                            isLoggingIn = false;
                            // An error containing PrefKeys.registrationKey marks an unverified
                            // account; the text after the first comma is the registration code,
                            // e.g. an error "X,123" gives "123".
                            if (!TextUtils.isEmpty(errorString) && errorString.contains(PrefKeys.registrationKey)) {
                                String registrationCode = errorString.split(",")[1];
                                Intent i = new Intent(ActivitySplash.this, ActivityUnverifiedAccount.class);
                                UserDataV7 userData = PairingManager.getInstance().getUserData(ActivitySplash.this);
                                // The email comes from the first email login; with no user data or
                                // no email login there is nothing to verify, so the user goes to
                                // welcome.
                                if (userData != null && userData.GetEmailLoginCount() > 0) {
                                    String email = userData.GetEmailLogin(0).Login;
                                    i.putExtra(PrefKeys.extraEmail, email);
                                    i.putExtra(PrefKeys.registrationKey, registrationCode);
                                    // Request 201 leads to openWelcome in onActivityResult
                                    // whatever the result code.
                                    startActivityForResult(i, 201);
                                } else {
                                    openWelcome();
                                }
                            } else {
                                openWelcome();
                            }
                        }
                    });
                    autoLoginTask.execute();
                    // Set right after execute; the callbacks run later on this thread and clear
                    // it, which the timeout below checks.
                    isLoggingIn = true;
                    // give up on the login after a minute and continue to the main screen
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 60 000 ms after the login starts; if a callback already cleared
                            // isLoggingIn it does nothing, otherwise it cancels the task with
                            // interruption and opens main anyway.
                            if (isLoggingIn && autoLoginTask != null) {
                                autoLoginTask.cancel(true);
                                isLoggingIn = false;
                                openMain();
                            }
                        }
                    }, 60 * 1000);
                } else {
                    // Expired token but no network: the main screen opens without a refresh.
                    openMain();
                }
            } else {
                // Token still valid: login is skipped and, when online, bands are fetched and
                // synced before main opens.
                if (CommonUtils.isNetworkConnected(this)) {
                    apiCache.getBandDetailsRequest().fetchBandDetails(this, new Callback<NabuBand[]>() {
                        @Override
                        public void onSuccess(NabuBand[] result) {
                            DeviceDataUtils.saveBands(ActivitySplash.this, result);
                            new SyncTask().execute();
                        }

                        @Override
                        public void onError(String errorString) {
                            Logger.d(errorString);
                            new SyncTask().execute();
                        }
                    });
                } else {
                    openMain();
                }
            }
        } else {
            openWelcome();
        }
    }

    /**
     * Merges the stored configs with one entry per installed white-listed package, then appends an
     * alarm entry and an incoming-call entry and saves the whole list. White-listed names that are
     * not installed packages are skipped. Only packages not already in the list are added, and
     * they start enabled.
     */
    private void saveNotificationConfigs(Context context) {
        List<NotificationItemConfig> configs = loadNotificationConfigs(this);
        List<String> whiteList = NotificationWhiteListManager.getInstance().loadWhiteList(this).getWhiteList();
        for (int i = 0; i < whiteList.size(); i++) {
            NotificationItemConfig config = new NotificationItemConfig();
            config.name = whiteList.get(i);
            ApplicationInfo info = findApplicationInfo(config.name);
            if (info != null) {
                config.description = info.loadLabel(getPackageManager()).toString();
                if (!configs.contains(config)) {
                    config.enabled = true;
                    configs.add(config);
                }
            }
        }
        //alarm
        NotificationItemConfig alarmConfig = new NotificationItemConfig(".alarm", getString(R.string.alarms));
        // Alarm entry: enabled, with three durations and three intervals, all zero.
        alarmConfig.enabled = true;
        alarmConfig.durations = new int[]{0, 0, 0};
        alarmConfig.intervals = new int[]{0, 0, 0};
        configs.add(alarmConfig);
        //incoming call
        NotificationItemConfig incomingCallConfig = new NotificationItemConfig(".incoming", getString(R.string.incoming_call));
        incomingCallConfig.enabled = true;
        // Incoming calls differ from alarms only in a duration of 1 in each of the three slots.
        incomingCallConfig.durations = new int[]{1, 1, 1};
        incomingCallConfig.intervals = new int[]{0, 0, 0};
        configs.add(incomingCallConfig);
        AvroStore.getInstance(context).saveAll(configs);
    }

    private List<NotificationItemConfig> loadNotificationConfigs(Context context) {
        return AvroStore.getInstance(context).load(new NotificationItemConfig());
    }

    /**
     * Returns null when the name is not an installed package name; NameNotFoundException is
     * swallowed, so callers test for null. An app label never resolves here, because
     * getApplicationInfo takes a package name.
     */
    private ApplicationInfo findApplicationInfo(String pkgOrAppName) {
        PackageManager pm = getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pkgOrAppName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }

    private void openWelcome() {
        // Drops any pending start delay or login timeout so none fires after leaving.
        handler.removeCallbacksAndMessages(null);
        Intent i = new Intent(ActivitySplash.this, ActivityWelcome.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // EXTRA_TARGET from the launching intent is passed on to the welcome screen.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_TARGET")) {
            i.putExtra("EXTRA_TARGET", getIntent().getStringExtra("EXTRA_TARGET"));
        }
        startActivity(i);
        finish();
    }

    private void openMain() {
        // Once back was pressed this does nothing, so a late sync result or the timeout cannot
        // launch main after the user left.
        if (!backPressed) {
            NabuPrefs.setBoolean(this, "SYNC_IN_PROGRESS", false);
            // The pulse alarm is set only when the settings exist with Pulse == 1; any exception
            // while reading them is printed and the launch goes on.
            try {
                NabuSettings nabuSettings = NabuSettingsManager.getInstance().getSettings(this);
                if (nabuSettings != null && nabuSettings.Pulse == 1) {
                    PulseAlarmScheduler.setPulseAlarm(this, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String lastTimeZone = NabuPrefs.getString2(this, "LAST_TIME_ZONE_REPORTED");
            // The time zone is reported when none was reported before or when IS_TIME_ZONE_CHANGED
            // is set.
            if (TextUtils.isEmpty(lastTimeZone) || NabuPrefs.getBoolean2(this, "IS_TIME_ZONE_CHANGED")) {
                //report time zone
                Intent serviceIntent = new Intent(this, TimeZoneChangedReportService.class);
                startService(serviceIntent);
            }
            Intent userProfileIntent = new Intent(this, UserProfileService.class);
            startService(userProfileIntent);
            Intent syncGoalServiceIntent = new Intent(this, SyncGoalService.class);
            startService(syncGoalServiceIntent);
            NabuSettingsManager.getInstance().startSettingsService(ActivitySplash.this);

            // The sync alarm is kept only while at least one device is paired; with none it is
            // cancelled.
            if (PairingManager.getInstance().getPairedDevices(this).size() > 0) {
                AppUtils.scheduleSyncAlarm(this);
            } else {
                AppUtils.cancelSyncAlarm(this);
            }

            // Pending handshakes are uploaded only when the stored Hand_SHAKE_LIST string is
            // non-empty.
            if (!TextUtils.isEmpty(NabuPrefs.getString2(this, "Hand_SHAKE_LIST"))) {
                Intent intent = new Intent(this, UploadPendingHandshakeService.class);
                startService(intent);
            }
            startActivity(new Intent(ActivitySplash.this, ActivityMain.class));
            // Clearing the handler here drops the one-minute timeout so it cannot call openMain a
            // second time.
            handler.removeCallbacksAndMessages(null);
            finish();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 201 comes from ActivityUnverifiedAccount and 202 from ActivityUninstall.
        if (requestCode == 201) {
            openWelcome();
        } else if (requestCode == 202) {
            if (resultCode == Activity.RESULT_OK) {
                checkLoginState();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super, whose default finishes the activity, so any openMain still pending
        // sees it.
        backPressed = true;
        super.onBackPressed();
    }

    /**
     * Runs DeviceDataUtils.syncWithServer off the main thread, then opens main on the main thread;
     * an exception from the sync is printed and openMain still runs.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return syncInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onSyncDone(aVoid);
        }

        protected Void syncInBackground(final Void... voids) {
            try {
                DeviceDataUtils.syncWithServer(ActivitySplash.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onSyncDone(final Void aVoid) {
            ActivitySplash.this.openMain();
            super.onPostExecute(aVoid);
        }
    }
}
