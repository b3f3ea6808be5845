/*
 * Declares three profile operations, each taking a Context and a ProfileCallback. The settings
 * arguments of saveProfile follow the same order as SettingsListener.onSettingsChanged.
 * createProfile also takes an image, names, birth date, measurements with their units, gender and
 * an auto-location choice.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.content.Context;
import android.graphics.Bitmap;

import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.Gender;

import java.util.Date;

public interface ProfileActions {
    void loadProfile(Context context, ProfileCallback callback);
    void saveProfile(Context context, boolean isPushNotificationEnabled, boolean isAutoTimezoneEnabled, String timezone, boolean isAutoLocationEnabled, String country, FitnessUnit heightUnit, FitnessUnit weightUnit, ProfileCallback callback);
    void createProfile(Context context, Bitmap profileImg, String firstName, String lastName, Date dob, float height, FitnessUnit heightUnit, float weight, FitnessUnit weightUnit, Gender gender, boolean isAutoLocation, ProfileCallback callback);

}
