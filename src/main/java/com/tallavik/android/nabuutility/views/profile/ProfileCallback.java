/*
 * Callback through which profile loads and saves report a user, an error or a finished save.
 */
package com.tallavik.android.nabuutility.views.profile;

import com.tallavik.synapsesdk.UserDataV7;

public interface ProfileCallback {
    void onUserLoaded(UserDataV7 user);
    void onError(String msg);

    void onSaved(boolean isSetting);
}
