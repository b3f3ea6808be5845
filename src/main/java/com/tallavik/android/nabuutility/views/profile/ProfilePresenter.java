/*
 * Presenter that connects a ProfileView to a ProfileActions model. Each command is forwarded to
 * the model with the presenter itself as the callback. Each callback hides progress and then hands
 * the result or error message to the view. The model is asynchronous for network loads and uploads
 * but may call back before the command returns when it uses stored data.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.content.Context;
import android.graphics.Bitmap;

import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.UserDataV7;

import java.util.Date;

public class ProfilePresenter implements ProfileCallback, ProfileController {
    ProfileView view;
    /**
     * Created in the constructor, so each presenter owns its own repository and that repository's
     * cached user.
     */
    ProfileActions model;

    public ProfilePresenter(ProfileView view) {
        this.view = view;
        model = new ProfileRepositoryImpl();
    }


    @Override
    public void saveSettings(Context context, boolean pushNotification, boolean autoTimeZone, String timeZone, boolean autoLocation, String location, FitnessUnit heightUnit, FitnessUnit weightUnit) {
        // Unlike the other two commands, no showProgress is issued here, yet the resulting
        // onSaved(true) still calls hideProgress.
        model.saveProfile(context, pushNotification, autoTimeZone, timeZone, autoLocation, location, heightUnit, weightUnit, this);
    }

    @Override
    public void saveProfile(Context context, Bitmap avatar, String firstName, String lastName, Date dob, float height, FitnessUnit heightUnit, float weight, FitnessUnit weightUnit, Gender gender, boolean isChangeOnlyProfileImage) {
        // Paired with the hideProgress call that every callback below makes.
        view.showProgress();
        model.createProfile(context, avatar, firstName, lastName, dob, height, heightUnit, weight, weightUnit, gender, isChangeOnlyProfileImage, this);
    }

    @Override
    public void loadProfile(Context context) {
        view.showProgress();
        model.loadProfile(context, this);
    }

    @Override
    public void onUserLoaded(UserDataV7 user) {
        // Every result path calls hideProgress first, so it runs on success and on error
        // alike.
        view.hideProgress();
        view.showUser(user);
    }

    @Override
    public void onSaved(boolean isSetting) {
        view.hideProgress();
        view.showSaved(isSetting);
    }

    @Override
    public void onError(String msg) {
        view.hideProgress();
        view.showError(msg);
    }
}
