/*
 * Connects a SignUpView to a SignUpInteractor. signUp shows progress and starts the interactor
 * with the presenter itself as callback, and each result hides progress before it is forwarded to
 * the view.
 */
package com.tallavik.android.nabuutility.views.signup;

import android.content.Context;

import com.tallavik.synapsesdk.UserDataV7;

public class SignUpPresenterImpl implements SignUpCallback, SignUpPresenter {
    private SignUpView view;
    private SignUpInteractor executor;

    public SignUpPresenterImpl(SignUpView view) {
        this.view = view;
        // The interactor is created here, not passed in, so every presenter uses
        // SignUpInteractorImpl.
        this.executor = new SignUpInteractorImpl();
    }

    @Override
    public void signUp(Context context, String email, String password, UserDataV7 userData) {
        view.showProgress();
        executor.signUp(context, email, password, userData, this);
    }

    @Override
    public void onError(String error) {
        view.hideProgress();
        view.onError(error);
    }

    @Override
    public void onSuccess() {
        view.hideProgress();
        view.onSignUpSuccess();
    }
}
