/*
 * Syncs the user profile with the server once per start, choosing the direction from the
 * userDataChangedKey preference. When that flag is set, the profile held by PairingManager is
 * uploaded, with the avatar included if avatarChangedKey is set, and both flags are cleared only
 * when the upload succeeds and returns data. Otherwise the profile is downloaded and stored
 * through PairingManager. Every branch ends in stopSelf, either directly or from the task's
 * callback.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tasks.UserDataLoadTask;
import com.tallavik.android.nabu.controller.tasks.UserDataUploadTask;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

public class UserProfileService extends Service {
    boolean debug = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With no network the service stops at once and the change flags stay as they are for a
        // later start.
        if (!CommonUtils.isNetworkConnected(this)) {
            stopSelf();
        } else {
            if (NabuPrefs.getBoolean2(this, PrefKeys.userDataChangedKey)) {
                UserDataV7 uData = PairingManager.getInstance().getUserData(UserProfileService.this);
                if (uData != null) {
                    boolean updateProfilePic = NabuPrefs.getBoolean2(this, PrefKeys.avatarChangedKey);
                    // The task gets only a weak reference to the service, so a pending upload does
                    // not keep the service object alive.
                    UserDataUploadTask uploadTask = new UserDataUploadTask(new WeakReference<>(this), uData, updateProfilePic, new UserDataUploadTask.UserDataUploadListener() {
                        @Override
                        public void onSuccess(UserDataV7 uData) {
                            // A null upload result counts as not saved: the flags stay set and the
                            // upload is tried again on the next start.
                            if (uData != null) {
                                if (debug) Logger.d("UserProfileService: onProfileSaveSucess");
                                NabuPrefs.setBoolean(UserProfileService.this, PrefKeys.userDataChangedKey, false);
                                NabuPrefs.setBoolean(UserProfileService.this, PrefKeys.avatarChangedKey, false);
                            } else {
                                if (debug) Logger.d("UserProfileService: onProfileSaveSucess: uData is null!");
                            }
                            stopSelf();
                        }

                        @Override
                        public void onError(String error) {
                            if (debug) Logger.d("UserProfileService: onProfileSaveFail: "+error);
                            stopSelf();
                        }
                    });
                    uploadTask.execute();
                } else {
                    if (debug) Logger.d("UserProfileService: User data is null");
                    // No local profile to send; the change flag is left set.
                    stopSelf();
                }
            } else {
                UserDataLoadTask loadTask = new UserDataLoadTask(new WeakReference<>(this), new UserDataLoadTask.UserDataListener() {
                    @Override
                    public void onUserData(UserDataV7 uData) {
                        if (uData != null) {
                            if (debug) Logger.d("UserProfileService: onProfileLoadSucess");

                            // A downloaded profile without a timezone gets the device default, and
                            // userDataChangedKey is set so the next start takes the upload branch
                            // and sends it back; IS_TIME_ZONE_CHANGED records that the timezone
                            // was filled in here.
                            if(uData.GetTimezone() == null){
                                uData.SetTimezone(TimeZone.getDefault().getID());
                                NabuPrefs.setBoolean(UserProfileService.this, PrefKeys.userDataChangedKey, true);
                                NabuPrefs.setBoolean(UserProfileService.this, "IS_TIME_ZONE_CHANGED", true);
                            }

                            PairingManager.getInstance().setUserData(UserProfileService.this, uData);
                        } else {
                            if (debug) Logger.d("UserProfileService: onProfileLoadSuccess: User Data is null!");
                        }
                        stopSelf();
                    }

                    @Override
                    public void onError(String error) {
                        if (debug) Logger.d("UserProfileService: onProfileLoadFailur: "+error);
                        stopSelf();
                    }
                });
                loadTask.execute();
            }
        }
        // Returns the default Service start mode; the service ends through the stopSelf calls
        // above, not through this value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
