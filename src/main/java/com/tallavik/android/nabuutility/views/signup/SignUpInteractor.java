/*
 * Starts a sign-up with credentials and user data and reports the result through the given
 * SignUpCallback.
 */
package com.tallavik.android.nabuutility.views.signup;

import android.content.Context;

import com.tallavik.synapsesdk.UserDataV7;

public interface SignUpInteractor {
    void signUp(Context context, String email, String password, UserDataV7 userData, SignUpCallback callback);
}
