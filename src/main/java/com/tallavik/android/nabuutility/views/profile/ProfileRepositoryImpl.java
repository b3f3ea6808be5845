/*
 * Reads and updates the user record held by PairingManager, using the network only when needed.
 * loadProfile serves the stored user if there is one, otherwise fetches it with UserDataLoadTask
 * and stores the result. createProfile edits the stored user, writes it back, then uploads it when
 * online, or sets change flags in NabuPrefs when offline. saveProfile applies settings locally and
 * only sets the changed flag, without uploading. The user field is overwritten at the start of
 * each method, so it reflects the last read rather than shared state.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.content.Context;
import android.graphics.Bitmap;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tasks.UserDataLoadTask;
import com.tallavik.android.nabu.controller.tasks.UserDataUploadTask;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ProfileRepositoryImpl implements ProfileActions {
    UserDataLoadTask loadTask;
    UserDataV7 user;
    UserDataUploadTask saveTask;

    @Override
    public void loadProfile(Context context, ProfileCallback callback) {
        // The locally stored user takes priority; the network is tried only when nothing is
        // stored.
        user = PairingManager.getInstance().getUserData(context);
        if (user == null) {
            if (CommonUtils.isNetworkConnected(context)) {
                loadTask = new UserDataLoadTask(new WeakReference<>(context), new UserDataLoadTask.UserDataListener() {
                    @Override
                    public void onUserData(UserDataV7 o) {
                        // A null result is dropped without calling back, so the caller receives
                        // neither onUserLoaded nor onError for it.
                        if (o != null) {
                            // Storing the fetched user means the next loadProfile is answered from
                            // PairingManager without a network call.
                            PairingManager.getInstance().setUserData(context, o);
                            callback.onUserLoaded(o);
                            user = o;
                        }
                    }

                    @Override
                    public void onError(String s) {
                        Logger.e("Message", s);
                        callback.onError(s);
                    }
                });
                loadTask.execute();
            } else {
                // Offline with no stored user is reported as an error carrying the localized
                // no-connection message.
                callback.onError(context.getString(R.string.no_internet_connection_));
            }
        } else {
            callback.onUserLoaded(user);
        }
    }

    @Override
    public void createProfile(Context context, Bitmap bitmap, String firstName, String lastName, Date dob, float bodyHeight, FitnessUnit heightUnit, float bodyWeight, FitnessUnit weightUnit,
                              Gender gender, boolean isChangeOnlyProfileImage, ProfileCallback callback) {
        // check if user data is available then do something, else do nothing
        user = PairingManager.getInstance().getUserData(context);
        if (user != null) {
            // update profile
            if (isChangeOnlyProfileImage) {
                // Image-only change: the avatar is replaced with bitmap as given, with no null
                // check, and all other fields are untouched.
                user.SetAvatar(bitmap);
            } else {
                user.SetFirstName(firstName);
                user.SetLastName(lastName);
                user.SetBirthdate(dob);
                user.SetHeight(bodyHeight);
                user.SetHeightFitnessUnit(heightUnit);
                user.SetWeight(bodyWeight);
                user.SetWeightFitnessUnit(weightUnit);
                // In a full update a null bitmap keeps the existing avatar rather than clearing
                // it.
                if (bitmap != null) {
                    user.SetAvatar(bitmap);
                }
                user.SetGender(gender);
            }

            // update user data
            PairingManager.getInstance().setUserData(context, user);

            // save to server if connected
            if (CommonUtils.isNetworkConnected(context)) {
                // The local copy was already written back, so it keeps the edits whatever the
                // upload result; success reports onSaved(false), marking a profile save rather
                // than a settings save.
                saveTask = new UserDataUploadTask(new WeakReference<>(context), user, isChangeOnlyProfileImage, new UserDataUploadTask.UserDataUploadListener() {
                    @Override
                    public void onSuccess(UserDataV7 userDataV7) {
                        callback.onSaved(false);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        callback.onError(errorMessage);
                    }
                });
                saveTask.execute();
            }
            // otherwise mark the data as changed
            else {
                // Offline save flags the data for a later sync. avatarChangedKey is overwritten
                // with this call's flag, so an image-only save followed by a full save leaves it
                // false.
                NabuPrefs.setBoolean(context, PrefKeys.userDataChangedKey, true);
                NabuPrefs.setBoolean(context, PrefKeys.avatarChangedKey, isChangeOnlyProfileImage);
                callback.onSaved(false);
            }
        }
    }

    /**
     * Despite the name, applies settings fields; height and weight units are updated here as well
     * as in createProfile.
     */
    @Override
    public void saveProfile(Context context, boolean pushNotification, boolean autoTimeZone, String timeZone, boolean autoLocation, String location, FitnessUnit heightUnit, FitnessUnit weightUnit, ProfileCallback callback) {
        // check if user data is available then do something, else do nothing
        user = PairingManager.getInstance().getUserData(context);
        if (user != null) {
            // update settings
            user.SetPushNotification(pushNotification);
            user.SetAutoTimezone(autoTimeZone);
            user.SetTimezone(timeZone);
            user.SetAutoLocation(autoLocation);
            user.SetCountry(location);
            user.SetWeightFitnessUnit(weightUnit);
            user.SetHeightFitnessUnit(heightUnit);

            // update user data
            PairingManager.getInstance().setUserData(context, user);
            // No upload happens here, online or not; only the changed flag is set.
            NabuPrefs.setBoolean(context, PrefKeys.userDataChangedKey, true);
            // true tells the view this was a settings save.
            callback.onSaved(true);
        }
    }
}
