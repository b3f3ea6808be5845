/*
 * Shown when sign-in reports an unverified account, using the email and token from the launching
 * intent. Tapping resend runs ResendVerificationEmailTask behind a progress dialog, and its
 * callbacks dismiss the dialog before showing the outcome. Continue finishes with RESULT_OK; back
 * cancels any running task and finishes with RESULT_CANCELED.
 */
package com.tallavik.android.nabuutility.views.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.tasks.AuthCallback;
import com.tallavik.android.nabu.controller.tasks.ResendVerificationEmailTask;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;

import java.lang.ref.WeakReference;

public class ActivityUnverifiedAccount extends BaseActivity {
    @Bind(R.id.tvResend) TextView tvResendEmail;

    /**
     * Both strings keep their defaults when the intent has no email extra.
     */
    String email = "";
    String token = "";
    ResendVerificationEmailTask resendTask;
    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_unverified_acount);
        ButterKnife.bind(this);

        // The resend text is underlined by adding the flag to its existing paint flags, so other
        // flags stay in place.
        tvResendEmail.setPaintFlags(tvResendEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (getIntent() != null && getIntent().hasExtra(PrefKeys.extraEmail)) {
            email = getIntent().getStringExtra(PrefKeys.extraEmail);
            // The token is read only when the email extra is present.
            token = getIntent().getStringExtra(PrefKeys.registrationKey);
        }
        else {
            Logger.d("Intent is null or bundle is null");
        }
    }

    @OnClick(R.id.btnContinue)
    public void onContinue() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @OnClick(R.id.tvResend)
    public void resendEmail() {
        // The task receives the activity through a WeakReference, and each tap creates a new task
        // that replaces the previous reference.
        resendTask = new ResendVerificationEmailTask(new WeakReference<>(this), email, token, new AuthCallback() {
            @Override
            public void onSuccess() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                Toast.makeText(ActivityUnverifiedAccount.this, getString(R.string.email_sent), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(ActivityUnverifiedAccount.this, error);
            }
        });

        // The dialog is assigned before execute so that the callbacks find it and can dismiss it.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.sending_email), true);
        resendTask.execute();
    }

    @Override
    public void onBackPressed() {
        // The dialog is dismissed and the task cancelled only if a resend was started. Back then
        // always finishes with RESULT_CANCELED.
        if (resendTask != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            resendTask.cancel(true);
        }

        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
