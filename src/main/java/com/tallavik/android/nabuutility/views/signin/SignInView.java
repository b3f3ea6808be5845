/*
 * View contract for sign-in progress and field errors.
 */
package com.tallavik.android.nabuutility.views.signin;

public interface SignInView {
    void showProgress();
    void showEmailError(String error);
    void showPasswordError(String error);
    void showSignInError(String error);
}
