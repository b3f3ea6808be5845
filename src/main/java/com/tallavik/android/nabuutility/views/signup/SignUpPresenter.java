/*
 * Accepts a sign-up request from the view layer and passes along the context, credentials and user
 * data.
 */
package com.tallavik.android.nabuutility.views.signup;

import android.content.Context;

import com.tallavik.synapsesdk.UserDataV7;

public interface SignUpPresenter {
    void signUp(Context context, String email, String password, UserDataV7 userData);
}
