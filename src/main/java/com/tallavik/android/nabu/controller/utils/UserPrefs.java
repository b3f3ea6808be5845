/*
 * Persists the user's profile, login entries and assorted app flags. saveUserData copies each
 * UserDataV7 field into NabuPrefs under a PrefKeys key and stores the first email login in
 * AvroStore. loadUserData reads the same keys and the stored LoginData rows back into a fresh
 * UserDataV7, and clearUserData removes those keys and truncates the LoginData store. The
 * remaining methods store settings, goals, alarm sync state and notification flags under prefixed
 * string keys. Some of those keys embed DateTimeUtils.getTodayStart(context), so they change
 * whenever that value does.
 */
package com.tallavik.android.nabu.controller.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.LoginData;
import com.tallavik.synapsesdk.UserDataV7;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

public class UserPrefs
{
    /**
     * Gender, birth date and the two units get fallbacks below when absent; names, ids and
     * location strings are passed to NabuPrefs exactly as UserDataV7 returns them.
     */
    public static void saveUserData(Context context, UserDataV7 userData)
    {
        Bitmap userAvatar = userData.GetAvatar();
        // An absent gender is stored as an empty string, which loadUserData turns into
        // Gender.human.
        String userGender = "";
        if (userData.GetGender() != null)
        {
            userGender = userData.GetGender().name();
        }

        // Fallback birth date in epoch milliseconds, used when the user data has none.
        long userDob = 631152000000l;
        if (userData.GetBirthdate() != null)
        {
            userDob = userData.GetBirthdate().getTime();
        }

        String userFirstName = userData.GetFirstName();
        String userLastName = userData.GetLastName();
        String userRazerId = userData.GetRazerId();
        float userHeight = userData.GetHeight();
        float userWeight = userData.GetWeight();
        String city = userData.GetCity();
        String country = userData.GetCountry();
        String timezone = userData.GetTimezone();

        // Units default to imperial (true) and are stored as false only when the unit is exactly
        // FitnessUnit.Metric. loadUserData maps true back to Imperial and false to Metric.
        boolean heightUnitImperial = true;
        FitnessUnit heightFitnessUnit = userData.GetHeightFitnessUnit();
        if (heightFitnessUnit != null)
        {
            heightUnitImperial = heightFitnessUnit != FitnessUnit.Metric;
        }
        boolean weightUnitImperial = true;
        FitnessUnit weightFitnessUnit = userData.GetWeightFitnessUnit();
        if (weightFitnessUnit != null)
        {
            weightUnitImperial = weightFitnessUnit != FitnessUnit.Metric;
        }

        AvroStore store = AvroStore.getInstance(context);
        // Only the email login at index 0 is written to the store; this method writes no other
        // login entries.
        if(userData.GetEmailLoginCount()>0) {
            LoginData login1 = userData.GetEmailLogin(0);
            store.save(login1);
        }

        String encodedAvatar = "";
        if (userAvatar != null)
        {
            // The avatar is stored as Base64 text of a PNG encoding. Flag 0 is Base64.DEFAULT, the
            // same flag loadUserData uses to decode it.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            userAvatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
            encodedAvatar = Base64.encodeToString(stream.toByteArray(), 0);
        }

        // Each key written here is removed again by clearUserData.
        NabuPrefs.setString(context, PrefKeys.avatarKey, encodedAvatar);
        NabuPrefs.setString(context, PrefKeys.genderKey, userGender);
        NabuPrefs.setLong(context, PrefKeys.dateKey, userDob);
        NabuPrefs.setFloat(context, PrefKeys.heightKey, userHeight);
        NabuPrefs.setFloat(context, PrefKeys.weightKey, userWeight);
        NabuPrefs.setString(context, PrefKeys.firstNameKey, userFirstName);
        NabuPrefs.setString(context, PrefKeys.lastNameKey, userLastName);
        NabuPrefs.setString(context, PrefKeys.rzrIdKey, userRazerId);
        NabuPrefs.setString(context, PrefKeys.cityKey, city);
        NabuPrefs.setString(context, PrefKeys.countryKey, country);
        NabuPrefs.setString(context, PrefKeys.timezoneKey, timezone);

        NabuPrefs.setBoolean(context, PrefKeys.heightUnitKey, heightUnitImperial);
        NabuPrefs.setBoolean(context, PrefKeys.weightUnitKey, weightUnitImperial);
        NabuPrefs.setBoolean(context, PrefKeys.autoTimezoneKey, userData.IsAutoTimezoneEnabled());
        NabuPrefs.setBoolean(context, PrefKeys.autoLocationKey, userData.IsAutoLocationEnabled());
        NabuPrefs.setBoolean(context, PrefKeys.pushNotificationEnabledKey, userData.IsPushNotificationEnabled());
    }

    /**
     * Returns null when the stored birth date reads as -1, treating that as no saved profile. The
     * login entries are still read first but are discarded in that case.
     */
    public static UserDataV7 loadUserData(Context context)
    {
        UserDataV7 userData = new UserDataV7();
        AvroStore store = AvroStore.getInstance(context);
        LoginData query = new LoginData();
        List<LoginData> loginDataList = store.load(query);

        // Each stored login is added as an email login when CommonUtils.isValidEmail accepts it,
        // and as a phone login otherwise.
        for (LoginData loginData : loginDataList)
        {
            String login = loginData.Login;
            boolean verified = loginData.Verified;
            long timestamp = loginData.TimeStamp;

            if (CommonUtils.isValidEmail(login))
            {
                userData.AddEmailLogin(login, verified, timestamp);
            }
            else
            {
                userData.AddPhoneLogin(login, verified, timestamp);
            }
        }

        //User info
        String encodedAvatar = NabuPrefs.getString2(context, PrefKeys.avatarKey);
        Bitmap avatarBitmap = null;
        // An empty avatar string leaves avatarBitmap null and skips decoding.
        if( !encodedAvatar.equalsIgnoreCase(""))
        {
            byte[] byteArray = Base64.decode(encodedAvatar,0);
            avatarBitmap = BitmapFactory.decodeByteArray(byteArray,0,byteArray.length);
        }
        String userGender = NabuPrefs.getString2(context,PrefKeys.genderKey);

        long userDobLong = NabuPrefs.getLong2(context,PrefKeys.dateKey);
        if(userDobLong != -1)
        {
            Date userDob = new Date(userDobLong);
            float userHeight = NabuPrefs.getFloat2(context,PrefKeys.heightKey);
            float userWeight = NabuPrefs.getFloat2(context,PrefKeys.weightKey);
            //weight or height must never be negative
            userHeight = userHeight < 0 ? 0 : userHeight;
            userWeight = userWeight < 0 ? 0 : userWeight;
            String userFirstName = NabuPrefs.getString2(context,PrefKeys.firstNameKey);
            String userLastName = NabuPrefs.getString2(context,PrefKeys.lastNameKey);
            String userRazerId = NabuPrefs.getString2(context,PrefKeys.rzrIdKey);
            // A stored true means imperial, matching how saveUserData wrote these flags.
            FitnessUnit heightUnit = NabuPrefs.getBoolean2(context,PrefKeys.heightUnitKey) ? FitnessUnit.Imperial : FitnessUnit.Metric;
            FitnessUnit weightUnit = NabuPrefs.getBoolean2(context,PrefKeys.weightUnitKey) ? FitnessUnit.Imperial : FitnessUnit.Metric;

            String city = NabuPrefs.getString2(context,PrefKeys.cityKey);
            String country = NabuPrefs.getString2(context,PrefKeys.countryKey);
            String timezone = NabuPrefs.getString2(context,PrefKeys.timezoneKey);

            boolean autoTimezone = NabuPrefs.getBoolean2(context,PrefKeys.autoTimezoneKey);
            boolean autoLocation = NabuPrefs.getBoolean2(context,PrefKeys.autoLocationKey);
            boolean pushNotification = NabuPrefs.getBoolean2(context,PrefKeys.pushNotificationEnabledKey);

            userData.SetAvatar(avatarBitmap);
            // An empty gender, or text that is not a Gender constant name (valueOf throws
            // IllegalArgumentException), falls back to Gender.human.
            if (!TextUtils.isEmpty(userGender))
            {
                try
                {
                    userData.SetGender(Gender.valueOf(userGender));
                }
                catch (IllegalArgumentException ex)
                {
                    userData.SetGender(Gender.human);
                }
            }
            else
            {
                userData.SetGender(Gender.human);
            }
            if (userDob != null)
            {
                userData.SetBirthdate(userDob);
            }
            userData.SetHeight(userHeight);
            userData.SetWeight(userWeight);
            userData.SetFirstName(userFirstName);
            userData.SetLastName(userLastName);
            userData.SetRazerId(userRazerId);

            userData.SetCity(city);
            userData.SetCountry(country);
            userData.SetTimezone(timezone);

            userData.SetHeightFitnessUnit(heightUnit);
            userData.SetWeightFitnessUnit(weightUnit);
            userData.SetAutoTimezone(autoTimezone);
            userData.SetAutoLocation(autoLocation);
            userData.SetPushNotification(pushNotification);
        }
        else
        {
            userData = null;
        }
        return userData;
    }

    /**
     * Removes the same sixteen NabuPrefs keys that saveUserData writes, including the birth date
     * key that loadUserData checks, then truncates the LoginData store.
     */
    public static void clearUserData(Context context)
    {
        NabuPrefs.remove(context, PrefKeys.avatarKey);
        NabuPrefs.remove(context, PrefKeys.genderKey);
        NabuPrefs.remove(context, PrefKeys.dateKey);
        NabuPrefs.remove(context, PrefKeys.heightKey);
        NabuPrefs.remove(context, PrefKeys.weightKey);
        NabuPrefs.remove(context, PrefKeys.firstNameKey);
        NabuPrefs.remove(context, PrefKeys.lastNameKey);
        NabuPrefs.remove(context, PrefKeys.rzrIdKey);
        NabuPrefs.remove(context, PrefKeys.cityKey);
        NabuPrefs.remove(context, PrefKeys.countryKey);
        NabuPrefs.remove(context, PrefKeys.timezoneKey);
        NabuPrefs.remove(context, PrefKeys.heightUnitKey);
        NabuPrefs.remove(context, PrefKeys.weightUnitKey);
        NabuPrefs.remove(context, PrefKeys.autoTimezoneKey);
        NabuPrefs.remove(context, PrefKeys.autoLocationKey);
        NabuPrefs.remove(context, PrefKeys.pushNotificationEnabledKey);
        AvroStore store = AvroStore.getInstance(context);
        store.truncate(new LoginData());
    }


    /**
     * Stores the token under PrefKeys.registrationKey; nothing in this class reads it back.
     */
    public static void setAccessToken(Context context, String token)
    {
        NabuPrefs.setString(context, PrefKeys.registrationKey, token);
    }

    /**
     * getCurrentUser reads back the value written here from PrefKeys.currentDeviceKey.
     */
    public static void setCurrentUser(Context context, String user)
    {
        NabuPrefs.setString(context, PrefKeys.currentDeviceKey, user);
    }

    public static String getCurrentUser(Context context)
    {
        return NabuPrefs.getString2(context, PrefKeys.currentDeviceKey);
    }

    /**
     * The "SETTINGS_" prefix keeps setting keys apart from other NabuPrefs keys, so key "x" is
     * stored as "SETTINGS_x". isSetting reads the same composed key.
     */
    public static void setSetting(Context context, String key, boolean value)
    {
        NabuPrefs.setBoolean(context, "SETTINGS_" + key, value);
    }

    public static boolean isSetting(Context context, String key)
    {
        return NabuPrefs.getBoolean2(context, "SETTINGS_" + key);
    }

    /**
     * Reads the five values saveGoals writes. A stored mainGoal below zero makes it return a new
     * Goals instead of the values read.
     */
    public static Goals getGoals(Context context)
    {
        Goals sp = new Goals();
        sp.steps = NabuPrefs.getInt2(context, "SP_GOAL_STEP");
        sp.distance = NabuPrefs.getFloat2(context, "SP_GOAL_DISTANCE");
        sp.calories = NabuPrefs.getInt2(context, "SP_GOAL_CALORIES");
        sp.activeMinutes = NabuPrefs.getInt2(context, "SP_GOAL_ACTIVE_MINUTE");
        sp.mainGoal = NabuPrefs.getInt2(context, "SP_GOAL_MAIN_GOAL");
        return sp.mainGoal < 0 ? (new Goals()) : sp;
    }

    public static void saveGoals(Context context, Goals goals)
    {
        // A null goals object is ignored, and the stored values stay as they were.
        if (goals != null)
        {
            NabuPrefs.setInt(context, "SP_GOAL_STEP", goals.steps);
            NabuPrefs.setFloat(context, "SP_GOAL_DISTANCE", goals.distance);
            NabuPrefs.setInt(context, "SP_GOAL_CALORIES", goals.calories);
            NabuPrefs.setInt(context, "SP_GOAL_ACTIVE_MINUTE", goals.activeMinutes);
            NabuPrefs.setInt(context, "SP_GOAL_MAIN_GOAL", goals.mainGoal);
        }
    }

    /**
     * Sync state is kept under "ALARM_SYNC_" plus the address, giving each address its own flag.
     */
    public static boolean isAlarmSync(Context context, String address)
    {
        return NabuPrefs.getBoolean2(context, "ALARM_SYNC_" + address);
    }

    public static void setAlarmSync(Context context, String address, boolean isSync)
    {
        NabuPrefs.setBoolean(context, "ALARM_SYNC_" + address, isSync);
    }

    /**
     * The key joins DateTimeUtils.getTodayStart(context) with the goal key, so a flag set under
     * one getTodayStart value is not seen once that value changes. isGoalsNotification builds the
     * same key.
     */
    public static void setGoalsNotification(Context context, int key, boolean isNotification)
    {
        NabuPrefs.setBoolean(context, "GOALS_NOTIFICATION_" + DateTimeUtils.getTodayStart(context) + "_" + key, isNotification);
    }

    public static boolean isGoalsNotification(Context context, int key)
    {
        return NabuPrefs.getBoolean2(context, "GOALS_NOTIFICATION_" + DateTimeUtils.getTodayStart(context) + "_" + key);
    }

    /**
     * Uses the same getTodayStart keying. enableBatteryNotification sets the flag to true, and
     * nothing in this class sets it back to false.
     */
    public static boolean isBatteryNotificationEnabled(Context context)
    {
        return NabuPrefs.getBoolean2(context, "BATTERY_NOTIFICATION_" + DateTimeUtils.getTodayStart(context));
    }

    public static void enableBatteryNotification(Context context)
    {
        NabuPrefs.setBoolean(context, "BATTERY_NOTIFICATION_" + DateTimeUtils.getTodayStart(context), true);
    }
}
