/*
 * Commands a screen issues to load the user profile, save profile fields, or save settings; in the
 * presenter shown, results come back through ProfileCallback.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.content.Context;
import android.graphics.Bitmap;

import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.Gender;

import java.util.Date;

public interface ProfileController {
    void loadProfile(Context context);
    /**
     * When isChangeOnlyProfileImage is true, the repository applies only the avatar and ignores
     * every other field passed here.
     */
    void saveProfile(Context context, Bitmap avatar, String firstName, String lastName, Date dob, float height, FitnessUnit heightUnit, float weight, FitnessUnit weightUnit, Gender gender, boolean isChangeOnlyProfileImage);

    void saveSettings(Context context, boolean pushNotification, boolean autoTimeZone, String timeZone, boolean autoLocation, String location, FitnessUnit heightUnit, FitnessUnit weightUnit);
}
