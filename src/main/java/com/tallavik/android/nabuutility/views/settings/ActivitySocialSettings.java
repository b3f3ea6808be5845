/*
 * Lets the user turn handshake and pulse on and off and link Facebook and Twitter accounts to
 * them. The handshake and pulse switches write into the shared nabuSettings and go through
 * saveSettings. Turning either on runs a location check: a permission request, then a prompt to
 * enable location services, and the feature is switched back off if either is refused. The account
 * switches follow SnsApplication records fetched from the service, or from the cache when offline.
 * Switching one on without a token starts a login whose outcome arrives through the LoginListener
 * methods. Flags keep programmatic setChecked calls from acting as user input.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.remote.band.SnsSettingsUpdater;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.models.SnsAppList;
import com.tallavik.android.nabu.api.models.SnsApplication;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.util.AppPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.PulseAlarmScheduler;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivitySocialSettings extends BaseSettingActivity implements LoginWebDialog.LoginListener {

    @Bind(R.id.swPulse)
    SwitchCompat swPulse;
    @Bind(R.id.swHandShake)
    SwitchCompat swHandShake;
    @Bind(R.id.swFacebookHandshake)
    SwitchCompat swFacebookHandshake;
    @Bind(R.id.swTwitterHandshake)
    SwitchCompat swTwitterHandshake;
    @Bind(R.id.swFacebookPulse)
    SwitchCompat swFacebookPulse;
    @Bind(R.id.pgBar)
    ProgressBar pgBar;

    /**
     * Values stored in pendingProvider so the login callbacks know which switch and record the
     * finished login belongs to.
     */
    final String twitterKey = "TWITTER";
    final String facebookKey = "FACEBOOK";

    /**
     * Web dialog used for the Twitter login, kept so onLoginSuccess can dismiss it.
     */
    LoginWebDialog snsLoginDialog;
    String pendingProvider;
    ServiceProvider snsApi;

    /**
     * When set, the next call of the matching account-switch handler returns at once and clears
     * the flag. This way a programmatic setChecked, such as a revert after a failure or a sync
     * from the service, does not start a login or push statuses.
     */
    boolean twitterSuppressed;
    boolean facebookSuppressed;
    CallbackManager callbackManager;

    /**
     * Placeholders until loadSnsApps replaces them with fetched or cached records; their status
     * and hasToken decide whether switching on needs a login.
     */
    SnsApplication facebookApp = new SnsApplication("facebook");
    SnsApplication twitterApp = new SnsApplication("twitter");
    /**
     * Starts true, is refreshed in onResume and after the permission request, and is read by the
     * handshake and pulse handlers.
     */
    boolean hasLocationPermission = true;
    /**
     * Tells the denial paths which switch to turn back off: true after pulse was switched on,
     * false after handshake was.
     */
    boolean pulseRequested = false;
    /**
     * True while the user has been sent to the system location settings, so onResume re-runs
     * checkLocationEnabled on return.
     */
    boolean awaitingLocationSettings = false;

    /**
     * Off while onCreate copies nabuSettings onto the handshake and pulse switches, so that load
     * is not saved back as user changes.
     */
    boolean listenersEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_social_settings);
        ButterKnife.bind(this);

        // snsApi must be set before loadSnsApps, which fetches through it.
        snsApi = ServiceLocator.getInstance().getServiceProvider();

        loadSnsApps();

        // The spinner stays visible until the fetch in loadSnsApps reports success or error.
        pgBar.setVisibility(View.VISIBLE);

        // The callback is registered here so that logins started from onFacebookHandshake report
        // back to it through onActivityResult.
        FacebookSdk.sdkInitialize(this);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Logger.d("FB Success");
                        // The Facebook token is handed to the service, and only the service's
                        // acceptance counts as a successful login; otherwise onLoginFailed reverts
                        // the switch.
                        snsApi.getFacebookTokenRequest().sendFacebookToken(ActivitySocialSettings.this,
                                loginResult.getAccessToken().getUserId(),
                                loginResult.getAccessToken().getToken(),
                                loginResult.getAccessToken().getExpires(),
                                new Callback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean resp) {
                                        onLoginSuccess();
                                    }

                                    @Override
                                    public void onError(String m) {
                                        onLoginFailed(m);
                                    }
                                });
                        return;
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both revert the Facebook switch, because
                        // pendingProvider was set to facebookKey before the login started.
                        onLoginFailed("FB Cancelled");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        onLoginFailed("FB Error");
                    }
                });

        if (nabuSettings != null) {
            listenersEnabled = false;

            // The account switches are usable only while handshake is on; onHandshake keeps them
            // in step afterwards.
            swFacebookHandshake.setEnabled(nabuSettings.Handshake == 1);
            swTwitterHandshake.setEnabled(nabuSettings.Handshake == 1);
            swHandShake.setChecked(nabuSettings.Handshake == 1);
            swPulse.setChecked(nabuSettings.Pulse == 1);

            listenersEnabled = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on each resume because the permission can change in system settings while the
        // screen is away.
        hasLocationPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // The user is returning from the location settings screen opened by checkLocationEnabled,
        // so the check decides whether location is now on.
        if (awaitingLocationSettings) {
            checkLocationEnabled();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the Facebook login result reaches the callback registered in onCreate;
        // without it the login never completes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @OnCheckedChanged(R.id.swFacebookHandshake)
    public void onFacebookHandshake(boolean checked) {
        // Swallows one change caused by this class's own setChecked calls.
        if (facebookSuppressed) {
            facebookSuppressed = false;
            return;
        }

        // When offline, the dialog closes only through its cancel button. That button reverts the
        // switch with the flag set, so the revert itself is swallowed. For example, switching on
        // with no network leaves the switch off.
        if (!CommonUtils.isNetworkConnected(this)) {

            new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.no_network_connection).setNegativeButton(
                    R.string.cancel_, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            facebookSuppressed = true;
                            swFacebookHandshake.setChecked(!checked);
                        }
                    }).show();
            return;
        }

        // Switching off needs no login; the current states of both switches are sent to the
        // service.
        if (!checked) {
            // turn off facebook sns
            pushSnsStatus();
            return;
        }
        // A stored token means the account is already linked, so only the status is pushed.
        // Otherwise the Facebook login starts, and it finishes in the callback registered in
        // onCreate.
        if (facebookApp.hasToken == 1) {
            pushSnsStatus();
        } else {
            try {
                pendingProvider = facebookKey;
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PrefKeys.facebookPermissions));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @OnCheckedChanged(R.id.swHandShake)
    public void onHandshake(boolean checked) {
        // Skips changes made during onCreate's load, and does nothing when no settings are loaded.
        if (!listenersEnabled || nabuSettings == null) {
            return;
        }
        // Saved before the location check, so a later refusal unchecks the switch and this handler
        // saves 0 again.
        nabuSettings.Handshake = checked ? 1 : 0;
        saveSettings();
        if (checked) {
            swFacebookHandshake.setEnabled(true);
            swTwitterHandshake.setEnabled(true);
            // Marks handshake as the feature waiting on location, so a refusal turns off
            // swHandShake.
            pulseRequested = false;

            // Ensure we are granted location permissions
            if (hasLocationPermission) {
                checkLocationEnabled();
            } else {
                requestLocationPermission();
            }
        } else {
            swFacebookHandshake.setEnabled(false);
            swTwitterHandshake.setEnabled(false);
        }
    }

    @OnCheckedChanged(R.id.swTwitterHandshake)
    public void onTwitterHandshake(boolean checked) {
        // Same suppression and offline handling as the Facebook handler.
        if (twitterSuppressed) {
            twitterSuppressed = false;
            return;
        }

        if (!CommonUtils.isNetworkConnected(this)) {
            new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.no_network_connection).setNegativeButton(
                    R.string.cancel_, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            twitterSuppressed = true;
                            swTwitterHandshake.setChecked(!checked);
                        }
                    }).show();
            return;
        }
        if (!checked) {
            pushSnsStatus();
            return;
        }
        // Without a token the login runs in the web dialog built by showSnsLogin, whose
        // LoginListener callbacks then update or revert the switch.
        if (twitterApp.hasToken == 1) {
            pushSnsStatus();
        } else {

            try {
                pendingProvider = twitterKey;
                showSnsLogin(
                        "https://sync.example/auth/twitter?uuid="
                                + AppPrefs.getCurrentUuid(this) + "&token="
                                + URLEncoder.encode(apiService.getSessionToken(this), "UTF-8"),
                        "https://sync.example/auth/twitter/callback", "=====",
                        facebookApp);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Packs the start URL, the URL that marks completion and the failure pattern into the dialog's
     * arguments under fixed keys, then shows the dialog with the tag SNSLOGIN.
     */
    public void showSnsLogin(String url, String doneUrl, String failPattern, SnsApplication app) {
        snsLoginDialog = new LoginWebDialog();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putString("URL_PATTERN", doneUrl);
        args.putString("URL_FAIL_PATTERN", failPattern);
        snsLoginDialog.setArguments(args);

        snsLoginDialog.show(getFragmentManager(), "SNSLOGIN");
    }

    /**
     * Sends both account records to the service, each with status 1 or 0 taken from its switch's
     * checked state. For example, Facebook on and Twitter off sends statuses 1 and 0. The result
     * is only logged, so a failed push leaves the switches as they are.
     */
    private void pushSnsStatus() {
        List<SnsApplication> lst = new ArrayList<>(2);
        SnsSettingsUpdater snsSettingsUpdater = snsApi.getSnsSettingsUpdater();

        facebookApp.status = (swFacebookHandshake.isChecked() ? 1 : 0);
        twitterApp.status = swTwitterHandshake.isChecked() ? 1 : 0;

        lst.add(facebookApp);
        lst.add(twitterApp);

        snsSettingsUpdater.updateSnsApplications(this, AppPrefs.getCurrentUuid(this), lst, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                Logger.e("request success");
            }

            @Override
            public void onError(String s) {
                Logger.e("request fail");
            }
        });
    }

    @OnCheckedChanged(R.id.swPulse)
    public void onPulse(boolean checked) {
        // Same guard as onHandshake.
        if (!listenersEnabled || nabuSettings == null) {
            return;
        }
        nabuSettings.Pulse = checked ? 1 : 0;
        saveSettings();

        PulseAlarmScheduler.setPulseAlarm(this, checked);

        if (checked) {
            // Marks pulse as the feature waiting on location.
            pulseRequested = true;

            // Ensure we are granted location permission after checking it on.
            if (hasLocationPermission) {
                checkLocationEnabled();
            } else {
                // Only request permission - it will be later checked
                // to be switched on in onRequestPermissionsResult.
                requestLocationPermission();
            }
        }
    }

    /**
     * Fetches the user's account records and adopts the facebook and twitter entries. Other
     * entries are ignored, and a missing entry keeps the current object.
     */
    private void loadSnsApps() {
        // try to load from service
        snsApi.getSnsAppListFetcher().fetchSnsApplications(this, AppPrefs.getCurrentUuid(this), new Callback<SnsAppList>() {
            @Override
            public void onSuccess(SnsAppList resp) {
                pgBar.setVisibility(View.GONE);
                for (SnsApplication snsApp : resp.appList) {
                    if (snsApp.appId.equals("facebook")) {
                        facebookApp = snsApp;
                        continue;
                    }
                    if (snsApp.appId.equals("twitter")) {
                        twitterApp = snsApp;
                    }
                }

                // synchronize switch states
                facebookSuppressed = true;
                // Both flags are set before syncing so the setChecked calls below do not start
                // logins or push statuses.
                twitterSuppressed = true;

                // Online, a switch shows as on only when its record's status is 1 and a token
                // exists.
                swFacebookHandshake
                        .setChecked(facebookApp.status == 1 && facebookApp.hasToken == 1);
                swTwitterHandshake
                        .setChecked(twitterApp.status == 1 && twitterApp.hasToken == 1);

                // setChecked notifies only when the state actually changes, so a flag can stay
                // set; this clears any leftover flag after 300 ms. A user toggle inside that
                // window is also swallowed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        facebookSuppressed = false;
                        twitterSuppressed = false;
                    }
                }, 300L);
            }

            @Override
            public void onError(String s) {
                pgBar.setVisibility(View.GONE);

                // Online failures are shown to the user as they are; the cached records are used
                // only when offline.
                if (CommonUtils.isNetworkConnected(ActivitySocialSettings.this)) {
                    Logger.e("Error Resp" + s);
                    Toast.makeText(ActivitySocialSettings.this, s, Toast.LENGTH_LONG).show();
                } else {
                    // load from cache instead
                    List<SnsApplication> list =
                            AvroStore.getInstance(ActivitySocialSettings.this)
                                    .load(new SnsApplication());

                    for (SnsApplication app : list) {
                        if (app.appId.equals("facebook")) {
                            facebookApp = app;
                        } else if (app.appId.equals("twitter")) {
                            twitterApp = app;
                        }
                    }

                    // synchronize switch states
                    facebookSuppressed = true;
                    twitterSuppressed = true;
                    // Offline, only status is checked, not hasToken.
                    swFacebookHandshake.setChecked(facebookApp.status == 1);
                    swTwitterHandshake.setChecked(twitterApp.status == 1);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            facebookSuppressed = false;
                            twitterSuppressed = false;
                        }
                    }, 300L);
                }
            }
        });
    }

    /**
     * Persists nabuSettings, reschedules the pulse alarm from the stored Pulse value and publishes
     * the settings. Any exception from the alarm is printed and ignored, so publishing still
     * happens. Callers must ensure nabuSettings is not null.
     */
    private void saveSettings() {
        persistSettings();

        try {
            PulseAlarmScheduler.setPulseAlarm(this, nabuSettings.Pulse == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        publishSettings(SyncTopic.SETTINGS, nabuSettings);
    }

    @Override
    public void onLoginSuccess() {
        // Closes the login web dialog if showSnsLogin created one.
        if (snsLoginDialog != null) {
            snsLoginDialog.dismiss();
        }
        // Picks the record for the login in progress: twitterApp when pendingProvider holds
        // twitterKey, facebookApp otherwise.
        SnsApplication snsApp = pendingProvider == twitterKey ? twitterApp : facebookApp;

        if (snsApp != null) {
            List<SnsApplication> lst = new ArrayList<>(2);
            SnsSettingsUpdater snsSettingsUpdater = snsApi.getSnsSettingsUpdater();
            // The record is marked linked and on before the push. On success the records and
            // switches are reloaded from the service; on failure both fields go back to 0 and the
            // switch is reverted.
            snsApp.status = 1;
            snsApp.hasToken = 1;
            lst.add(snsApp);
            snsSettingsUpdater
                    .updateSnsApplications(this, AppPrefs.getCurrentUuid(this), lst, new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            loadSnsApps();
                        }

                        @Override
                        public void onError(String s) {
                            snsApp.status = 0;
                            snsApp.hasToken = 0;
                            onLoginFailed(s);
                        }
                    });
        }
    }

    @Override
    public void onDialogCancelled() {
        // The dialog closed without finishing, so the pending provider's switch is turned off with
        // its flag set, and the handler does not react.
        if (pendingProvider.equals(twitterKey)) {
            twitterSuppressed = true;
            swTwitterHandshake.setChecked(false);
        } else if (pendingProvider.equals(facebookKey)) {
            facebookSuppressed = true;
            swFacebookHandshake.setChecked(false);
        }
    }

    @Override
    public void onLoginFailed(String message) {
        // Same revert as onDialogCancelled, after logging the message.
        Logger.e(message);
        if (pendingProvider.equals(twitterKey)) {
            twitterSuppressed = true;
            swTwitterHandshake.setChecked(false);
        } else if (pendingProvider.equals(facebookKey)) {
            facebookSuppressed = true;
            swFacebookHandshake.setChecked(false);
        }
    }

    /**
     * Explains why location is needed and, on OK, asks the system for coarse location with request
     * code 103, answered in onRequestPermissionsResult. onNegative does nothing, so the switch
     * stays as it is.
     */
    private void requestLocationPermission() {
        DialogHelper.showConfirmDialog(this,
                getString(R.string.permission_request_),
                getString(R.string.location_permission_for_pulse_hs),
                getString(R.string.ok),
                null,
                new DialogHelper.DialogCallback() {
                    @Override
                    public void onPositive() {
                        ActivityCompat.requestPermissions(ActivitySocialSettings.this, new String[] {
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 103);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 103: {
                // The result of this request matters only for
                // pulse and handshake.
                hasLocationPermission = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (hasLocationPermission) {
                    // Permission granted, now check if location is enabled.
                    checkLocationEnabled();
                } else {
                    // No permissions, then have to be switched off
                    DialogHelper.showTitledMessage(this, R.string.limited_functionality, R.string.location_permission_denied_on_pulse_hw);

                    // pulseRequested picks the feature that asked. Unchecking it runs that
                    // feature's handler, which stores 0, saves and publishes.
                    if (pulseRequested) {
                        swPulse.setChecked(false);
                    } else {
                        swHandShake.setChecked(false);
                    }
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Decides whether any location provider is on. If none is, it either asks the user to enable
     * location, or turns the requesting feature off when they have come back from settings still
     * without it.
     */
    private void checkLocationEnabled() {
        boolean isEnabled = true;
        // Providers are checked only above API level 22; older devices count as enabled. Either
        // the GPS or the network provider being on is enough.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Above LOLLIPOP_MR1 make sure location is enabled from the settings by user
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isGPSEnabled && !isNetworkEnabled) {
                isEnabled = false;
            }
        }

        if (!isEnabled) {
            if (awaitingLocationSettings) {
                // User has been to settings, try to leave pulse hw disabled.
                awaitingLocationSettings = false;
                DialogHelper.showTitledMessage(this, R.string.limited_functionality, R.string.location_permission_denied_on_pulse_hw);

                if (pulseRequested) {
                    swPulse.setChecked(false);
                } else {
                    swHandShake.setChecked(false);
                }
            } else {
                // Ask for user to switch on location
                DialogHelper.showCallbackDialog(this,
                        getString(R.string.ask_location_access_title),
                        getString(R.string.location_permission_for_pulse_hs),
                        new DialogHelper.DialogCallback() {
                            @Override
                            public void onPositive() {
                                // Set before leaving so onResume knows to re-run this check on
                                // return.
                                awaitingLocationSettings = true;
                                Toast.makeText(ActivitySocialSettings.this, R.string.enable_location_msg, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
            }
        } else if (awaitingLocationSettings) {
            // All done, user has switched on location
            awaitingLocationSettings = false;
        }
    }

}
