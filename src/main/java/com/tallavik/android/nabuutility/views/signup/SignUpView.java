package com.tallavik.android.nabuutility.views.signup;

/**
 * hideProgress is always called before onError or onSignUpSuccess.
 */
public interface SignUpView {
    void showProgress();
    void onError(String error);
    void hideProgress();
    void onSignUpSuccess();
}
