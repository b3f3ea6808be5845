package com.tallavik.android.nabuutility.views.signin;

/**
 * The interface Sign in view.
 */
public interface SignInView2 {
    /**
     * Show progress.
     */
    public void showProgress();

    /**
     * Show email error.
     *
     * @param emailError the email error
     */
    public void showEmailError(String emailError);

    /**
     * Hide progress.
     */
    public void hideProgress();

    /**
     * Show password error.
     *
     * @param passwordError the password error
     */
    public void showPasswordError(String passwordError);

    /**
     * Navigate next.
     */
    public void navigateNext();

    public void showGeneralError(String message);
}
