/*
 * Shared static helpers for display formatting, unit conversion, login checks, asset reading,
 * country lookup and the repeating sync alarm. scheduleSyncAlarm and cancelSyncAlarm build the
 * same broadcast PendingIntent (request code 2, AlarmReceiver), so a cancel matches what was
 * scheduled. The other methods are independent and hold no state.
 */
package com.tallavik.android.nabuutility.prefs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.IntPair;
import com.tallavik.android.nabuutility.receivers.AlarmReceiver;
import com.tallavik.synapsesdk.LoginData;
import com.tallavik.synapsesdk.UserDataV7;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppUtils {
    static public String identity(String s) {
        return s;
    }

    static public DateFormat getTimeFormat() {
        // "H" gives hours 0-23, so midnight shows as 0:00.
        return new SimpleDateFormat("H:mm", Locale.US);
    }

    static public DateFormat getLongDateFormat() {
        return new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
    }

    /**
     * Groups digits with the default locale's separator; for example, 1234567 gives "1,234,567" in
     * an English locale.
     */
    static public String formatWholeNumber(int n) {
        DecimalFormat df = new DecimalFormat("###,###,###");
        return df.format(n);
    }

    /**
     * Keeps at most two decimals and drops trailing zeros; for example, 1234.5 gives "1,234.5".
     */
    static public String formatDecimal(float n) {
        DecimalFormat df = new DecimalFormat("###,###,###.##");
        return df.format(n);
    }

    /**
     * Works in HSV, so hue and saturation stay fixed while only brightness drops.
     */
    static public int darkenColor(int rgbColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgbColor, hsv);
        hsv[2] = hsv[2] * 0.8f;    // decrease V value by 20%
        return Color.HSVToColor(hsv);
    }

    /**
     * Returns true if any email login is verified or was created less than 14 days ago, or if the
     * first phone login is verified. Null user data gives false. TimeStamp is in seconds, hence
     * the * 1000L. The window 86400000 * 14 is 1,209,600,000 ms, which fits in an int.
     */
    static public boolean hasVerifiedLogin(UserDataV7 userData) {
        if (userData != null) {
            if (userData.GetEmailLoginCount() > 0) {
                for (int i = 0; i < userData.GetEmailLoginCount(); i++) {
                    LoginData loginData = userData.GetEmailLogin(i);
                    if (loginData != null) {
                        if (loginData.Verified)
                            return true;
                        else if (System.currentTimeMillis() - (loginData.TimeStamp * 1000L) < 86400000 * 14)
                            return true; // not verified yet but created within 2 weeks, so still valid
                    }
                }

            }

            if (userData.GetPhoneLoginCount() > 0) {
                // Only the first phone login is checked.
                LoginData loginData = userData.GetPhoneLogin(0);
                if (loginData != null && loginData.Verified)
                    return true;
            }
        }

        return false;
    }

    static public String readAsset(Context context, String filepath) {
        String response = null;
        try {
            InputStream is = context.getAssets().open(filepath);

            // The buffer is sized from available() and filled with a single read. Any IOException
            // returns null.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();


            // Convert the buffer into a string.
            response = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    static public void scheduleSyncAlarm(Context context) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 2, new Intent(context, AlarmReceiver.class), 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clearing first leaves just one repeating alarm for this intent.
        cancelSyncAlarm(context);
        // The first run fires 15 minutes (900,000 ms) from now, then every 15 minutes, waking the
        // device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15 * 60 * 1000, 15 * 60 * 1000, pi);
    }

    static public void cancelSyncAlarm(Context context) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 2, new Intent(context, AlarmReceiver.class), 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
    }

    /**
     * Example: 182 cm is 71.65 in, which is 5 ft and 11.65 in. The inches round to 12, and the
     * check below turns that into 6 ft 0 in.
     */
    public static IntPair centimetersToFeetInches(float centimeters) {
        IntPair result = new IntPair();
        float totalInches = centimeters / 2.54f;
        int feet = (int) (totalInches / 12);
        int inches = Math.round(totalInches % 12);
        if (inches == 12) {
            feet += 1;
            inches = 0;
        }
        result.first = feet;
        result.second = inches;
        return result;
    }

    public static float feetInchesToCentimeters(int feet, float inches) {
        return (inches + (feet * 12)) * 2.54f;
    }

    /**
     * Rounds to five decimals; for example, 150 lb gives 68.03886 kg. kilogramsToPounds rounds the
     * same way.
     */
    public static float poundsToKilograms(float pounds) {
        return Math.round((float) (pounds / 2.20462262185) * 100000f) / 100000f;
    }

    public static float kilogramsToPounds(float kilograms) {
        return Math.round((float) (kilograms * 2.20462262185) * 100000f) / 100000f;
    }

    /**
     * Null or empty input becomes 0. Every character except digits and dots is dropped, so
     * "1,234.5 kg" gives 1234.5 and "-5" gives 5. A string that still will not parse, such as
     * "1.2.3", logs the error and returns 0.
     */
    public static float parseNumber(String s) {
        if (TextUtils.isEmpty(s))
            s = "0";

        s = s.replaceAll("[^\\d.]", "");
        float retVal = 0;
        try {
            retVal = Float.parseFloat(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return retVal;
    }
    /**
     * Turns the network country ISO code into a country name in the default locale. If that name
     * is empty, it retries with CommonUtils.getCountryCode. Any exception leaves the result as the
     * empty string.
     */
    public static String getDeviceCountry(Context context) {
        //get country
        String country = "";
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getNetworkCountryIso();

            Locale locale = new Locale("", simCountry);
            country = locale.getDisplayCountry();
            if (TextUtils.isEmpty(country)) {

                final String code = CommonUtils.getCountryCode(context);
                locale = new Locale("", code);
                country = locale.getDisplayCountry();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return country;
    }
}
