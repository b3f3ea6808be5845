/*
 * Contract for a presenter that logs in with email and password.
 */
package com.tallavik.android.nabuutility.views.signin;

import android.content.Context;

public interface SignInPresenter {
    void login(Context ctx, String email, String password, SignInView view);
}
