/*
 * Reports the outcome of a sign-up attempt, either success or an error message.
 */
package com.tallavik.android.nabuutility.views.signup;

public interface SignUpCallback {
    void onSuccess();
    void onError(String error);
}
