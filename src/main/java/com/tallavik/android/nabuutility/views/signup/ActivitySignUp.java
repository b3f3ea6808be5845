/*
 * Runs the sign-up flow. The first fragment hands the email and password to onSubmit, which swaps
 * in the About You fragment, and a saved profile then calls the presenter's signUp if four runtime
 * permissions are held, or requests the missing ones first. After success the activity starts
 * history population and a time-zone report service, then navigates at once or first sends the
 * user to notification-listener settings and navigates when onResume sees the return. Intent
 * extras decide the exits: an SDK target posts a BooleanFlag event instead of opening the main
 * screen, and a WeChat origin makes back return a cancelled result.
 */
package com.tallavik.android.nabuutility.views.signup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import butterknife.ButterKnife;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.BooleanFlag;
import com.tallavik.android.nabu.controller.services.TimeZoneChangedReportService;
import com.tallavik.android.nabu.controller.utils.DeviceDataUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivitySignUp extends BaseActivity implements F_AboutYou.AboutYouListener, F_Sign_Up.FragmentListener, SignUpView {
    private SignUpPresenter presenter;
    private EventBusWrapper bleManager;
    /**
     * Replaced on every showProgress call, so hideProgress dismisses only the latest dialog.
     */
    ProgressDialog progressDialog;

    boolean fromWeChatLogin = false;

    /**
     * userData, email and password gather input from both fragments and are kept here so signUp
     * can be called again after the permission dialogs.
     */
    UserDataV7 userData = null;
    String email = "";
    String password = "";
    /**
     * Set when the user is sent to notification-listener settings, so that the next onResume
     * continues to the main flow.
     */
    boolean returnFromSettings = false;
    /**
     * The four permission flags start true, but onCreate overwrites them with the real permission
     * checks before they are used.
     */
    boolean hasLocationPermission = true;
    boolean hasStoragePermission = true;
    boolean hasPhoneStatePermission = true;
    boolean hasContactsPermission = true;

    boolean fromNabuSdk = false;



    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared after navigating, so a later resume does not navigate a second time.
        if (returnFromSettings) {
            goToMain();
            returnFromSettings = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_sign_up);
        ButterKnife.bind(this);
        bleManager = EventBusWrapper.getInstance();
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // containsKey keeps the default of false when the launcher did not send this extra.
            if (extras.containsKey("WECHAT_LOGIN")) {
                fromWeChatLogin = extras.getBoolean("WECHAT_LOGIN");
            }
            // TextUtils.equals accepts a null value, so a missing target string simply leaves
            // fromNabuSdk false.
            if (extras.containsKey("EXTRA_TARGET") && TextUtils.equals(extras.getString("EXTRA_TARGET"), "TARGET_NABUSDK")) {
                fromNabuSdk = true;
            }
        }
        // The first fragment is added only on a fresh start. After recreation the FragmentManager
        // restores its back stack, and adding the fragment again would stack a duplicate.
        if(savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new F_Sign_Up(), F_Sign_Up.class.getSimpleName())
                    .addToBackStack(F_Sign_Up.class.getSimpleName())
                    .commit();
        }
        presenter = new SignUpPresenterImpl(this);
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);
        // The permission state is read once here and then changes only in
        // onRequestPermissionsResult.
        hasStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        hasLocationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        hasContactsPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        hasPhoneStatePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

    }

    @Override
    public void showProgress() {
        // Indeterminate dialog with no title, shown while the account is created.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.creating_an_account_progress_message), true);
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onReady() {
        try {
            // On the first pass userData is still null. Any exception, such as a wrong fragment
            // type under the tag, is printed and ignored, so the form simply stays unfilled.
            F_AboutYou f_aboutYou = (F_AboutYou)getFragmentManager().findFragmentByTag(F_AboutYou.class.getSimpleName());
            if(f_aboutYou != null) {
                f_aboutYou.populate(userData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubmit(String emailTxtBox, String passwordTxtBox) {
        // The credentials are only stored here; they are not sent until the profile is saved in
        // onSaveProfile.
        email = emailTxtBox;
        password = passwordTxtBox;

        // Adding the fragment to the back stack makes the stack hold two entries, which
        // onBackPressed uses to step back to the credentials form.
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim, R.anim.f_enter_anim, R.anim.f_exit_anim)
                .replace(R.id.container, new F_AboutYou(), F_AboutYou.class.getSimpleName())
                .addToBackStack(F_AboutYou.class.getSimpleName())
                .commit();
    }

    @Override
    public void onError(String errorMessage) {
        DialogHelper.showMessage(this, errorMessage);
    }

    @Override
    public void onSignUpSuccess() {
        // Populates device history on a background thread, so the UI thread is not blocked during
        // the navigation that follows.
        new ClearCacheTask().execute(this);
        startService(new Intent(this, TimeZoneChangedReportService.class));
        // The dialog cannot be cancelled, so OK is the only way out of it. OK opens the system
        // notification-listener settings and marks the return for onResume.
        if (!CommonUtils.isNotificationListenerEnabled(this)) {
            // show the system settings for message
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.system_notification_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                            returnFromSettings = true;
                        }
                    }).show();
        } else {
            goToMain();
        }
    }

    private void goToMain() {
            // Both branches end by finishing this activity. The SDK path leaves the next step to
            // whoever receives the posted event.
            if (fromNabuSdk) {
                bleManager.postEvent(new BooleanFlag(true));
            } else {
                Intent i = new Intent(this, ActivityMain.class);
                i.putExtra(PrefKeys.extraFirstSetup, true);
                startActivity(i);
            }

        finish();
    }

    @Override
    public void onSaveProfile(UserDataV7 nabuUserData) {
        userData = nabuUserData;
        // signUp runs at once only when all four flags are true; otherwise the request flow calls
        // it later from onRequestPermissionsResult.
        if (hasAllPermissions()) {
            presenter.signUp(this, email, password, userData);
        } else {
            requestMissingPermissions();
        }
    }

    @Override
    public void onBackPressed() {
        // More than one entry means About You is on top, so back returns to the credentials form
        // instead of leaving.
        if(getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            // A WeChat-started sign-up hands control back to its caller with a cancelled result
            // rather than opening the welcome screen.
            if (fromWeChatLogin) {
                setResult(RESULT_CANCELED);
                finish();
            }  else {
                Intent i = new Intent(this, ActivityWelcome.class);
                // The SDK target is passed on so the welcome screen keeps working in that mode.
                if (fromNabuSdk) {
                    i.putExtra("EXTRA_TARGET", "TARGET_NABUSDK");
                }
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * Expects a Context as its first argument. History is populated only while that context can
     * still be reached through the weak reference.
     */
    public class ClearCacheTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            WeakReference<Context> context = new WeakReference<>(params[0]);
            if(context != null && context.get() != null) {
                DeviceDataUtils.populateHistory(context.get());
            }
            return null;
        }
    }

    /**
     * All four permissions must be held before signUp can run without the request step.
     */
    private boolean hasAllPermissions() {
        return hasStoragePermission && hasLocationPermission && hasContactsPermission && hasPhoneStatePermission;
    }

    /**
     * Shows an alert dialog explaining which permissions our app needs before requesting Android for those permissions
     */
    private void requestMissingPermissions() {
        // Only the missing permissions are added, in the order storage, location, phone state,
        // contacts.
        final ArrayList<String> permissions = new ArrayList<>(2);
        if (!hasStoragePermission) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasLocationPermission) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!hasPhoneStatePermission) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!hasContactsPermission) {
            permissions.add(Manifest.permission.READ_CONTACTS);
        }

        // The single or plural message depends on the count. For example, if only location is
        // missing, the dialog shows the single message, a blank line, and then the location label.
        String title = this.getString(R.string.permission_request_message_plural);
        if (permissions.size() == 1) {
            title = this.getString(R.string.permission_request_message_single);
        }
        title += "\n";
        if (!hasStoragePermission) {
            title += "\n" + this.getString(R.string.storage);
        }

        if (!hasLocationPermission) {
            title += "\n" + this.getString(R.string.location);
        }

        if (!hasPhoneStatePermission) {
            title += "\n" + this.getString(R.string.phone_call);
        }
        if (!hasContactsPermission) {
            title += "\n" + this.getString(R.string.contacts);
        }
        DialogHelper.showConfirmDialog(this, null, title, getString(R.string.ok), null,
            new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    // Request code 103 must match the case handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(ActivitySignUp.this, permissions.toArray(new String[permissions.size()]), 103);
                }

                @Override
                public void onNegative() {
                    // DO NOTHING
                }
            });
    }


    /**
     * Handles the result of the permission request
     *
     * @param requestCode  the request code
     * @param permissions  list of permissions asked
     * @param grantResults array that maps to the permissions array to see if the permission is granted or denied
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 103: {
                // The map is seeded with the current flags so that permissions left out of this
                // request keep their earlier state. For example, if only location was requested
                // and granted, storage keeps its value from onCreate.
                Map<String, Integer> permissionMap = new HashMap<>();
                permissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, hasStoragePermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                permissionMap.put(Manifest.permission.ACCESS_FINE_LOCATION, hasLocationPermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                permissionMap.put(Manifest.permission.READ_CONTACTS, hasContactsPermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                permissionMap.put(Manifest.permission.READ_PHONE_STATE, hasPhoneStatePermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);

                // grantResults lines up with permissions by index. If the request was interrupted
                // and both arrays are empty, every flag stays as seeded.
                for (int i = 0; i < permissions.length; i++) {
                    permissionMap.put(permissions[i], grantResults[i]);
                }

                hasStoragePermission = (permissionMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                hasLocationPermission = (permissionMap.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                hasPhoneStatePermission = (permissionMap.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                hasContactsPermission = (permissionMap.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                // Storage and location are required. If either is missing, a dialog explains why
                // sign-up cannot go on, and signUp is not called from this path.
                if (!hasStoragePermission || !hasLocationPermission) {
                    String title = this.getString(R.string.cannot_continue_msg_single);
                    if (!hasStoragePermission && !hasLocationPermission) {
                        title = this.getString(R.string.cannot_continue_msg_plural);
                    }
                    title += "\n";
                    if (!hasStoragePermission) {
                        title += "\n" + this.getString(R.string.storage);
                    }

                    if (!hasLocationPermission) {
                        title += "\n" + this.getString(R.string.location);
                    }
                    DialogHelper.showConfirmDialog(this, getString(R.string.unable_to_continue), title, getString(R.string.ok), null, null);
                } else {
                    //call permission is denied.
                    if (!hasPhoneStatePermission) {
                        DialogHelper.showConfirmDialog(this, getString(R.string.limited_functionality), getString(R.string.call_permission_deny_message), getString(R.string.ok), null,
                                new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onPositive() {
                                        presenter.signUp(ActivitySignUp.this, email, password, userData);
                                    }

                                    @Override
                                    public void onNegative() {

                                    }
                                });
                    //contact permission is denied.
                    } else if (!hasContactsPermission) {
                        DialogHelper.showConfirmDialog(this, getString(R.string.limited_functionality), getString(R.string.contacts_permission_deny_message), getString(R.string.ok), null,
                                new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onPositive() {
                                        presenter.signUp(ActivitySignUp.this, email, password, userData);
                                    }

                                    @Override
                                    public void onNegative() {

                                    }
                                });
                    } else {
                        // Every requested permission was granted, so sign-up continues with the
                        // stored credentials and profile.
                        presenter.signUp(this, email, password, userData);
                    }
                }
                break;
            }
            default: {
                // Request codes other than 103 go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }
}
