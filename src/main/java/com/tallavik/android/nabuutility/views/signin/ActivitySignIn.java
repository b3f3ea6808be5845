/*
 * Runs the sign-in screen: email and password sign-in, WeChat sign-in, and the steps that follow a
 * successful sign-in. Button taps first check four runtime permissions; missing ones are requested
 * with code 103 and the chosen action is retried afterwards. Email sign-in goes to
 * SignInPresenter2, which reports back through the SignInView2 methods here. After navigateNext, a
 * delayed step fetches band details, SyncTask syncs in the background, and checkNotificationAccess
 * may send the user to system settings. The flow finishes in proceedAfterSignIn, which either
 * returns a result, posts an event, or opens the main screen.
 */
package com.tallavik.android.nabuutility.views.signin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.models.NabuBand;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.BooleanFlag;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncGoalService;
import com.tallavik.android.nabu.controller.services.TimeZoneChangedReportService;
import com.tallavik.android.nabu.controller.services.UserProfileService;
import com.tallavik.android.nabu.controller.utils.DeviceDataUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fields marked with Bind are filled by ButterKnife.bind in onCreate and must be set before any
 * click handler reads them.
 */
public class ActivitySignIn extends BaseActivity implements SignInView2 {
    @Bind(R.id.etEmail)
    EditText email;

    @Bind(R.id.etPassword)
    EditText password;

    @Bind(R.id.tvForgotPassword)
    TextView forgotPassword;

    @Bind(R.id.btnSignIn)
    Button btnSignIn;

    @Bind(R.id.tvWeChatLinkText)
    TextView tvWeChatLinkText;

    @Bind(R.id.tvTitle)
    TextView tvTitle;

    @Bind(R.id.llAlternative)
    View llAlternativeLogin;

    /**
     * Set from the WECHAT_LOGIN extra. When true, the screen shows link-accounts text, and both
     * back and a completed sign-in finish with a result instead of navigating elsewhere.
     */
    boolean linkWeChat = false;
    /**
     * Set once the user is sent to the notification listener settings. onResume reads it to
     * continue the sign-in flow when the user comes back.
     */
    boolean awaitingNotificationAccess = false;
    /**
     * All four permission flags start true but are overwritten in onCreate. Afterwards only
     * onRequestPermissionsResult changes them.
     */
    boolean hasLocationPermission = true;
    boolean hasStoragePermission = true;
    boolean hasPhonePermission = true;
    boolean hasContactsPermission = true;
    /**
     * Records which action started the permission request. The result handler uses it to retry
     * weChat instead of signIn.
     */
    boolean pendingWeChatLogin = false;
    /**
     * True only when the EXTRA_TARGET extra equals TARGET_NABUSDK. proceedAfterSignIn then posts
     * an event instead of opening the main screen, and back passes the same target on to the
     * welcome screen.
     */
    boolean fromNabuSdk = false;
    ProgressDialog progressDialog;

    private SignInActions presenter;
    EventBusWrapper nabuController;

    IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_signin);

        ButterKnife.bind(this);

        nabuController = EventBusWrapper.getInstance();
        presenter = new SignInPresenter2(this);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("WECHAT_LOGIN")) {
                linkWeChat = extras.getBoolean("WECHAT_LOGIN");
            }

            // TextUtils.equals tolerates a null string, so an EXTRA_TARGET key with no string
            // value simply leaves fromNabuSdk false.
            if (extras.containsKey("EXTRA_TARGET") && TextUtils.equals(extras.getString("EXTRA_TARGET"), "TARGET_NABUSDK")) {
                fromNabuSdk = true;
            }
        }

        // Locale.equals needs language and country to both match. zh_CN shows the alternative
        // login row, while zh_TW or a bare zh locale hides it.
        if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
            llAlternativeLogin.setVisibility(View.VISIBLE);
        }
        else {
            llAlternativeLogin.setVisibility(View.GONE);
        }

        if (linkWeChat) {
            tvWeChatLinkText.setVisibility(View.VISIBLE);
            tvTitle.setText(R.string.link_accounts);
        }
        else {
            tvWeChatLinkText.setVisibility(View.GONE);
        }

        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        // Permission states are read once here and are not refreshed in onResume. Permissions
        // changed in system settings while the screen is open are only picked up through
        // onRequestPermissionsResult.
        hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        hasContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        hasPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void showProgress() {
        // Calling this again replaces the reference without dismissing the earlier dialog, so
        // hideProgress only dismisses the latest one.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.sign_in_progress_message), true);
    }

    @Override
    public void hideProgress() {
        // Any exception from dismiss is printed and swallowed, so hiding the dialog never
        // interrupts the caller's flow.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the window can supply the token; tvTitle is used here only for
        // that.
        imm.hideSoftInputFromWindow(tvTitle.getWindowToken(), 0);
    }

    @Override
    public void showEmailError(String error) {
        if (email != null) {
            email.setError(error);
        }
    }

    @Override
    public void showPasswordError(String error) {
        if (password != null) {
            password.setError(error);
        }
    }

    @Override
    public void showGeneralError(String error) {
        // An error containing the registration key is treated as an unverified account. The part
        // after the first comma becomes the token: for example, an error of the form key,abc123
        // gives the token abc123. Any other error, including an empty one, is shown in a message
        // dialog.
        if (!TextUtils.isEmpty(error) && error.contains(PrefKeys.registrationKey)) {
            String token = error.split(",")[1];
            Intent in = new Intent(this, ActivityUnverifiedAccount.class);
            // The email passed on is whatever the field shows now, untrimmed, while signIn sends a
            // trimmed copy.
            in.putExtra(PrefKeys.extraEmail, email.getText().toString());
            in.putExtra(PrefKeys.registrationKey, token);
            startActivity(in);
        }
        else {
            DialogHelper.showMessage(this, error);
        }
    }

    @Override
    public void navigateNext() {
        // Profile and goal services start right away. The time-zone report and the band fetch wait
        // 500 ms in the posted runnable.
        startService(new Intent(this, UserProfileService.class));

        startService(new Intent(this, SyncGoalService.class));

        //update time zone
        final Handler handler = new Handler();
        // The Handler is tied to the looper of the thread that calls navigateNext, so the runnable
        // runs on that same thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The time-zone report runs when no zone has been reported yet or when the changed
                // flag is set.
                if (TextUtils.isEmpty(NabuPrefs.getString2(ActivitySignIn.this, "LAST_TIME_ZONE_REPORTED")) || NabuPrefs.getBoolean2(ActivitySignIn.this, "IS_TIME_ZONE_CHANGED")) {
                    Intent intent = new Intent(ActivitySignIn.this, TimeZoneChangedReportService.class);
                    startService(intent);
                }

                // SyncTask starts on both success and error, so a failed band fetch still leads to
                // sync and the notification-access step.
                apiCache.getBandDetailsRequest().fetchBandDetails(ActivitySignIn.this, new Callback<NabuBand[]>() {
                    @Override
                    public void onSuccess(NabuBand[] nabuBands) {

                        Logger.d("Get device list from server");
                        DeviceDataUtils.saveBands(ActivitySignIn.this, nabuBands);

                        new SyncTask().execute();
                    }

                    @Override
                    public void onError(String error) {
                        Logger.d(error);

                        //even if error, go to next steps
                        new SyncTask().execute();
                    }
                });

            }
        }, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Continues as soon as the user returns from settings, whether or not notification access
        // was granted. The flag is cleared afterwards so later resumes do nothing.
        if (awaitingNotificationAccess) {
            proceedAfterSignIn();
            awaitingNotificationAccess = false;
        }
    }

    /**
     * Called only from SyncTask.onPostExecute. The sync alarm is scheduled when at least one
     * device is paired and cancelled otherwise. The progress dialog is hidden before any prompt
     * appears.
     */
    private void checkNotificationAccess() {
        //check and run setting service
        NabuSettingsManager.getInstance().startSettingsService(this);

        if (PairingManager.getInstance().getPairedDevices(this).size() > 0) {
            AppUtils.scheduleSyncAlarm(this);
        } else {
            AppUtils.cancelSyncAlarm(this);
        }

        hideProgress();

        if (!CommonUtils.isNotificationListenerEnabled(ActivitySignIn.this)) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.system_notification_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // If no activity can handle the settings action, a toast is shown
                                // instead. The awaiting flag below is still set, so the next
                                // onResume proceeds either way.
                                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                                Toast.makeText(ActivitySignIn.this, R.string.please_enable_nabu, Toast.LENGTH_LONG).show();

                            } catch (Exception ex) {
                                Toast.makeText(ActivitySignIn.this, "Action Notification is not available.", Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }

                            awaitingNotificationAccess = true;
                        }
                    })
                    .show();
        }
        else {
            proceedAfterSignIn();
        }
    }

    /**
     * There are three endings. In link mode it returns RESULT_OK to the caller. For the SDK target
     * it posts BooleanFlag(true) on the event bus. Otherwise it opens the main screen. All three
     * finish this activity, and the WECHAT_LOGIN preference is reset in every case except the SDK
     * one.
     */
    private void proceedAfterSignIn() {
        if (linkWeChat) {
            setResult(Activity.RESULT_OK);
            NabuPrefs.setBoolean(ActivitySignIn.this, "WECHAT_LOGIN", false);
        }
        else {
            if (fromNabuSdk) {
                nabuController.postEvent(new BooleanFlag(true));
            }
            else {
                Intent in = new Intent(ActivitySignIn.this, ActivityMain.class);
                // NEW_TASK plus CLEAR_TOP makes ActivityMain start in a task and clears any
                // activities stacked above an existing instance of it.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);

                NabuPrefs.setBoolean(ActivitySignIn.this, "WECHAT_LOGIN", false);
            }
        }

        finish();
    }

    @OnClick(R.id.tvForgotPassword)
    public void forgotPassword() {
        // The forgot-password screen receives the email field's current text so the user does not
        // have to type it again.
        Intent forgotPasswordIntent = new Intent(this, ActivityForgotPassword.class);
        forgotPasswordIntent.putExtra(PrefKeys.extraEmail, email.getText().toString());
        startActivity(forgotPasswordIntent);
    }

    @OnClick(R.id.btnSignIn)
    public void signIn(){
        //check permission
        if (!hasAllPermissions()) {
            // The flag is cleared so that, after permissions are granted, the result handler
            // retries signIn and not weChat.
            pendingWeChatLogin = false;
            requestMissingPermissions();
        }
        else {
            // Email and password are trimmed, so leading or trailing spaces never reach the
            // presenter.
            presenter.signIn(this, email.getText().toString().trim(), password.getText().toString().trim());
        }
    }

    @OnClick(R.id.btnWeChat)
    public void weChat() {
        // Network is checked before permissions. With no connection, the user only sees a message
        // and no permission request is made.
        if (!CommonUtils.isNetworkConnected(this)) {
            DialogHelper.showMessageRes(this, R.string.no_network_connection);
        }
        else {
            if (!hasAllPermissions()) {
                pendingWeChatLogin = true;
                requestMissingPermissions();
            }
            else {
                startWeChatSignIn();
            }
        }
    }

    public void startWeChatSignIn() {
        // The app is registered before isWXAppInstalled is called. If WeChat is missing, the user
        // is offered a store link and the method returns without sending a request.
        wxApi = WXAPIFactory.createWXAPI(this, "", true);
        wxApi.registerApp("");
        if (!wxApi.isWXAppInstalled()) {
            Logger.e("WeChat is not installed.");

            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.you_need_to_install_wechat_on_your_phone_download_wechat_now_)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel_, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // When the installed app reports a supported API level below this threshold, the method
        // only logs. The user gets no message and the activity stays open.
        int wxSdkVersion = wxApi.getWXAppSupportAPI();
        if (wxSdkVersion < 553779201) {
            Logger.e("ActivitySignUp", "Wechat time line supported version is not found.");
        }
        else {
            // The activity finishes right after sending the auth request, so the WeChat response
            // is not handled by this activity.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "none";
            wxApi.sendReq(req);

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In link mode, back returns RESULT_CANCELED to the caller. Otherwise it opens the welcome
        // screen, carrying the SDK target if set, and then closes this screen.
        if (linkWeChat) {
            setResult(Activity.RESULT_CANCELED);
            finish();

        }
        else {
            Intent in = new Intent(ActivitySignIn.this, ActivityWelcome.class);
            if (fromNabuSdk) {
                in.putExtra("EXTRA_TARGET", "TARGET_NABUSDK");
            }

            startActivity(in);
            super.onBackPressed();
        }
    }


    /**
     * All four permissions must be granted before either sign-in path runs. The result handler can
     * mark phone and contacts as granted so that a retry gets through this check.
     */
    private boolean hasAllPermissions() {
        return hasStoragePermission && hasLocationPermission
                && hasContactsPermission && hasPhonePermission;
    }

    /**
     * Builds a list of the missing permissions and a message naming them. For example, with
     * storage and phone missing, the message is the plural prompt, a blank line, and then the
     * storage and phone labels on separate lines.
     */
    private void requestMissingPermissions() {
        final ArrayList<String> missing = new ArrayList<>(2);
        if (!hasStoragePermission) missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!hasLocationPermission) missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!hasPhonePermission) missing.add(Manifest.permission.READ_PHONE_STATE);
        if (!hasContactsPermission) missing.add(Manifest.permission.READ_CONTACTS);

        String msg = getString(R.string.permission_request_message_plural);
        if (missing.size() == 1) msg = getString(R.string.permission_request_message_single);
        msg += "\n";
        if (!hasStoragePermission) msg += "\n" + getString(R.string.storage);
        if (!hasLocationPermission) msg += "\n" + getString(R.string.location);
        if (!hasPhonePermission) msg += "\n" + getString(R.string.phone_call);
        if (!hasContactsPermission) msg += "\n" + getString(R.string.contacts);

        DialogHelper.showConfirmDialog(this, null, msg,
                getString(R.string.ok), null, new DialogHelper.DialogCallback() {
                    @Override
                    public void onPositive() {
                        // Request code 103 must match the case in onRequestPermissionsResult, or
                        // the retry logic never runs.
                        ActivityCompat.requestPermissions(ActivitySignIn.this, missing.toArray(new String[missing.size()]), 103);
                    }

                    // Declining the dialog does nothing, so the user stays on the screen and can
                    // tap again.
                    @Override
                    public void onNegative() {

                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 103: {
                // The map is seeded with the current states, so permissions left out of the
                // request keep their old value. If the request is interrupted and returns empty
                // arrays, every flag stays as it was.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // init with current states
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, hasStoragePermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, hasLocationPermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                perms.put(Manifest.permission.READ_CONTACTS, hasContactsPermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                perms.put(Manifest.permission.READ_PHONE_STATE, hasPhonePermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // update current permission states
                hasStoragePermission = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                hasLocationPermission = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                hasPhonePermission = perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                hasContactsPermission = perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                // Storage and location are required. Phone and contacts are optional: denying them
                // shows a warning and then continues with the pending action.
                if (hasStoragePermission && hasLocationPermission) {
                    if (!hasPhonePermission || !hasContactsPermission) {
                        if (!hasPhonePermission) {
                            // Only one warning appears. When both optional permissions are denied,
                            // the phone message takes precedence and the contacts message is
                            // skipped.
                            DialogHelper.showConfirmDialog(this, getString(R.string.limited_functionality),
                                    getString(R.string.call_permission_deny_message),
                                    getString(R.string.ok), null, new DialogHelper.DialogCallback() {
                                        @Override
                                        public void onPositive() {
                                            if (pendingWeChatLogin) {
                                                weChat();
                                            } else {
                                                signIn();
                                            }
                                        }

                                        @Override
                                        public void onNegative() {

                                        }
                                    });
                        } else if (!hasContactsPermission) {
                            DialogHelper.showConfirmDialog(this, getString(R.string.limited_functionality),
                                    getString(R.string.contacts_permission_deny_message),
                                    getString(R.string.ok), null, new DialogHelper.DialogCallback() {
                                        @Override
                                        public void onPositive() {
                                            if (pendingWeChatLogin) {
                                                weChat();
                                            } else {
                                                signIn();
                                            }

                                        }

                                        @Override
                                        public void onNegative() {

                                        }
                                    });
                        }

                        // These flags are set before the user taps OK. The retried signIn or
                        // weChat then passes hasAllPermissions instead of requesting again, which
                        // would loop back here.
                        hasPhonePermission = true;
                        hasContactsPermission = true;
                    } else {
                        if (pendingWeChatLogin) {
                            weChat();
                        }
                        else {
                            signIn();
                        }
                    }
                } else {
                    // The single message is the default and is swapped for the plural one only
                    // when both required permissions are denied. For example, storage denied alone
                    // gives the single message followed by the storage label.
                    String msg = getString(R.string.cannot_continue_msg_single);
                    if (!hasStoragePermission && !hasLocationPermission) msg = getString(R.string.cannot_continue_msg_plural);
                    msg += "\n";
                    if (!hasStoragePermission) msg += "\n" + getString(R.string.storage);
                    if (!hasLocationPermission) msg += "\n" + getString(R.string.location);
                    DialogHelper.showConfirmDialog(this, getString(R.string.unable_to_continue), msg, getString(R.string.ok), null, null);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs DeviceDataUtils.syncWithServer off the main thread, printing and ignoring any
     * exception. onPostExecute then always calls checkNotificationAccess on the main thread, so a
     * failed sync still completes sign-in.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                DeviceDataUtils.syncWithServer(ActivitySignIn.this);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            checkNotificationAccess();
            super.onPostExecute(aVoid);
        }
    }
}
