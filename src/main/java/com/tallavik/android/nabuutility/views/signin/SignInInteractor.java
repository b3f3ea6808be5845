/*
 * Validates sign-in input and, if it passes, starts one of two background sign-in tasks whose
 * outcome is reported to a SignInView callback. The checks run in a fixed order (empty email,
 * email format, empty password, network), and only the first failure is reported. A stored boolean
 * preference named WECHAT_LOGIN picks SignInTask or SignInTask2. Both tasks get a weak reference
 * to the context and callbacks that map success to showProgress and failure to showSignInError.
 */
package com.tallavik.android.nabuutility.views.signin;

import android.content.Context;
import android.text.TextUtils;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.tasks.AuthCallback;
import com.tallavik.android.nabu.controller.tasks.SignInTask;
import com.tallavik.android.nabu.controller.tasks.SignInTask2;
import com.tallavik.android.nabuutility.R;

import java.lang.ref.WeakReference;

/**
 * Each field holds the task started by the latest login call and is overwritten on the next call;
 * nothing else here reads it.
 */
public class SignInInteractor implements SignInPresenter {
    SignInTask loginTask = null;
    SignInTask2 weChatLoginTask = null;

    @Override
    public void login(Context context, String email, String password, final SignInView callback) {
        // Each input error sends its field-specific message first and then a general sign-in
        // message, so the view can mark the field and also show a summary.
        if (TextUtils.isEmpty(email)) {
            callback.showEmailError(context.getString(R.string.email_is_empty_));
            callback.showSignInError(context.getString(R.string.please_fill_all_fields_correctly_));
        } else if (!CommonUtils.isValidEmail(email)) {
            callback.showEmailError(context.getString(R.string.email_is_invalid_));
            callback.showSignInError(context.getString(R.string.email_is_invalid_));
        } else if (TextUtils.isEmpty(password)) {
            callback.showPasswordError(context.getString(R.string.password_is_empty_));
            callback.showSignInError(context.getString(R.string.please_fill_all_fields_correctly_));
        } else if (!CommonUtils.isNetworkConnected(context)) {
            callback.showSignInError(context.getString(R.string.no_internet_connection_));
        } else {
            // start the sign-in task
            if (!NabuPrefs.getBoolean2(context, "WECHAT_LOGIN")) {
                // Success is reported through showProgress; in SignInPresenter2 that call moves
                // the screen on instead of showing a spinner.
                loginTask = new SignInTask(new WeakReference<Context>(context), email, password, new AuthCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.showProgress();
                        }
                    }

                    @Override
                    public void onError(String reason) {
                        if (callback != null) {
                            callback.showSignInError(reason);
                        }
                    }
                });
                loginTask.execute();
            }else {
                // Takes the same inputs and uses the same callback mapping as the SignInTask
                // branch; only the task class differs.
                weChatLoginTask = new SignInTask2(new WeakReference<Context>(context), email, password, new AuthCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.showProgress();
                        }
                    }

                    @Override
                    public void onError(String reason) {
                        if (callback != null) {
                            callback.showSignInError(reason);
                        }
                    }
                });
                weChatLoginTask.execute();

            }

        }
    }
}
