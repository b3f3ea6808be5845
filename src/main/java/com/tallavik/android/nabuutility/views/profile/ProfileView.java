package com.tallavik.android.nabuutility.views.profile;

import com.tallavik.synapsesdk.UserDataV7;

/**
 * enableBluetooth is called before a profile load or save, and disableBluetooth when its result
 * arrives.
 */
public interface ProfileView {
    void enableBluetooth();
    void showUser(UserDataV7 user);

    void showSaved(boolean isSetting);

    void disableBluetooth();
    void showError(String msg);
}
