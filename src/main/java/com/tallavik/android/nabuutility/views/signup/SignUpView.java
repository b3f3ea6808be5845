package com.tallavik.android.nabuutility.views.signup;

/**
 * hideProgress is always called before showError or onSignUpSuccess.
 */
public interface SignUpView {
    void showProgress();
    void showError(String error);
    void hideProgress();
    void onSignUpSuccess();
}
