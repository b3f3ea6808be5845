package com.tallavik.android.nabuutility.views.profile;

import com.tallavik.synapsesdk.UserDataV7;

/**
 * showProgress is called before a profile load or save, and hideProgress when its result
 * arrives.
 */
public interface ProfileView {
    void showProgress();
    void showUser(UserDataV7 user);

    void showSaved(boolean isSetting);

    void hideProgress();
    void showError(String msg);
}
