/*
 * Connects a SignInView2 screen to SignInInteractor. signIn shows progress first and passes this
 * object as the interactor's callback, so every error callback must hide that progress. The
 * interactor's success signal, showProgress, is turned into navigateNext.
 */
package com.tallavik.android.nabuutility.views.signin;

import android.content.Context;

public class SignInPresenter2 implements SignInView, SignInActions {
    private SignInPresenter interactor;
    private SignInView2 view;

    public SignInPresenter2(SignInView2 view) {
        this.view = view;
        interactor = new SignInInteractor();
    }

    @Override
    public void signIn(final Context context, String emailTxtBox, String passwordTxtBox) {
        view.showProgress();
        interactor.login(context, emailTxtBox, passwordTxtBox, this);
    }

    @Override
    public void showEmailError(String emailError) {
        view.showEmailError(emailError);
        view.hideProgress();
    }

    @Override
    public void showPasswordError(String passwordError) {
        view.showPasswordError(passwordError);
        view.hideProgress();
    }

    @Override
    public void showSignInError(String signInError) {
        view.hideProgress();
        view.showGeneralError(signInError);
    }

    @Override
    public void showProgress() {
        view.navigateNext();
    }
}
