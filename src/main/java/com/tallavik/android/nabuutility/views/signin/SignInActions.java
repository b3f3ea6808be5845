package com.tallavik.android.nabuutility.views.signin;

import android.content.Context;

/**
 * The interface Sign in actions.
 */
public interface SignInActions {
    /**
     * Sign in.
     *
     * @param context        the context
     * @param emailTxtBox    the entered email
     * @param passwordTxtBox the entered password
     */
    public void signIn(Context context, String emailTxtBox, String passwordTxtBox);
}
