/*
 * Lets a user request a password-reset email. onCreate binds the views and pre-fills the address
 * from an intent extra. Tapping the send button trims the address, and an empty or invalid one
 * gets an error on the field and a dialog. A valid address shows a progress dialog, cancels any
 * earlier task and starts a ResetPasswordTask with a callback. Success dismisses progress, shows a
 * toast and finishes the activity; an error dismisses progress and shows the message, while
 * pressing back cancels a running task.
 */
package com.tallavik.android.nabuutility.views.signin;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.tasks.AuthCallback;
import com.tallavik.android.nabu.controller.tasks.ResetPasswordTask;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;

import java.lang.ref.WeakReference;

public class ActivityForgotPassword extends BaseActivity {

    @Bind(R.id.etEmail)
    EditText edEmail;

    ProgressDialog progressDialog;

    ResetPasswordTask resetTask = null;

    /**
     * Set only from the intent extra; sendResetEmail reads the text box into a local variable of
     * the same name, so typing never updates this field.
     */
    String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_forgot_password);
        ButterKnife.bind(this);

        // With no intent or no extra, the field stays empty and the box starts blank.
        if (getIntent() != null && getIntent().hasExtra(PrefKeys.extraEmail)) {
            email = getIntent().getStringExtra(PrefKeys.extraEmail);
            edEmail.setText(email);
        }
    }

    private void showProgress() {
        progressDialog = ProgressDialog.show(ActivityForgotPassword.this, null,
                getString(R.string.sending_reset_email_request_), true);
    }

    /**
     * Each showProgress replaces the reference, so only the most recent dialog is dismissed here.
     */
    private void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Reports the problem both as an error on the email field and as a message dialog.
     */
    private void showError(String error) {
        if (edEmail != null)
            edEmail.setError(error);
        showToast(error);
    }

    private void showToast(String error) {
        DialogHelper.showMessage(ActivityForgotPassword.this, error);
    }

    @OnClick(R.id.btnSendResetEmail)
    public void sendResetEmail() {
        String email = edEmail.getText().toString().trim();

        if(TextUtils.isEmpty(email)){
            showError(getString(R.string.email_is_empty_));
            return;
        }

        if(!CommonUtils.isValidEmail(email)){
            showError(getString(R.string.email_is_invalid_));
            return;
        }

        startResetEmail(email);
    }

    private void startResetEmail(String email) {
        showProgress();
        // Any earlier task is cancelled and dropped before the new one replaces it, so only one
        // task is held at a time.
        if (resetTask != null) {
            resetTask.cancel(true);
            resetTask = null;
        }
        resetTask = new ResetPasswordTask(new WeakReference<>(this), email, new AuthCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                Toast.makeText(ActivityForgotPassword.this, getString(R.string.send_reset_email_successful_),
                        Toast.LENGTH_SHORT).show();
                // The screen closes only after a successful request; on error it stays open so the
                // user can retry.
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                hideProgress();
                DialogHelper.showMessage(ActivityForgotPassword.this, errorMessage);
            }
        });
        resetTask.execute();
    }

    @Override
    public void onBackPressed() {
        // A running request is cancelled before the default back handling closes the activity.
        if (resetTask != null) {
            resetTask.cancel(true);
        }
        super.onBackPressed();
    }
}
