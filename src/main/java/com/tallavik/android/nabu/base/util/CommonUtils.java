/*
 * Collects stateless helpers. They cover string concatenation, one-shot flags kept in their own
 * SharedPreferences files, Bluetooth, network and notification-listener checks, and country-code
 * lookup with fallbacks. They also cover locale date and time format flags, time conversions, URL
 * building and unit conversions. The only state they share lives in SharedPreferences and in
 * NabuPrefs, which getCountryCode reads for its second fallback.
 */
package com.tallavik.android.nabu.base.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;

import com.tallavik.android.nabu.base.db.NabuPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CommonUtils {
    /**
     * concatenate array of objects
     * @param objects - list of objects that you want to concatenate
     * @return concatenated string
     */
    public static String concat(Object... objects) {
        // Uses StringBuilder.append for each argument, so a null element becomes "null", while a
        // null array yields "".
        StringBuilder builder = new StringBuilder();
        if (objects != null) {
            for (Object s : objects) {
                builder.append(s);
            }
        }
        return builder.toString();
    }

    public static boolean isFirstNotification(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(
                CommonUtils.concat(c.getPackageName(), ".hasNotificationSetup"), Context.MODE_PRIVATE);
        // The first call stores false and returns false, and every later call returns true, the
        // reverse of isFirstRun. commit writes synchronously, so a second quick call already sees
        // the flag.
        if (prefs.getBoolean("FIRST_NOTIFICATION", true)) {
            prefs.edit().putBoolean("FIRST_NOTIFICATION", false).commit();
             return false;
        } else {
            return true;
        }
    }
    
    public static boolean isFirstRun(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(
                concat(c.getPackageName(), ".FirstRUN"), Context.MODE_PRIVATE);
        // Returns true only on the first call after the preferences file is created or cleared.
        if (prefs.getBoolean("firstrun", true)) {
            prefs.edit().putBoolean("firstrun", false).commit();
             return true;
        } else {
            return false;
        }
    }

    public static boolean hasBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled(Context context) {
        if (hasBluetoothLe(context)) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            boolean btEnabled = bluetoothManager.getAdapter().isEnabled();
            return btEnabled;
        } else {
            return false;
        }
    }

    /**
     * This and disableBluetooth do nothing when the device has no default adapter.
     */
    public static void enableBluetooth() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    public static void disableBluetooth() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.disable();
        }
    }
    
    public static boolean isNotificationListenerEnabled(Context context) {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (flat != null) {
            // The setting holds flattened component names, so matching "package/" finds any
            // listener component of this package; a missing setting counts as disabled.
            return flat.contains(pkgName + "/");
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
                return true;
            }
        } catch (Exception e) {
            // any failure counts as not connected
        }
        return false;
    }

    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Returns the country code from the sim, falling back to the last known country code
     * and then to the user's locale
     */
    public static String getCountryCode(Context context) {
        String code = getSimCountryCode(context);

        if (TextUtils.isEmpty(code)) {
            code = NabuPrefs.getString2(context, "LAST_KNOWN_COUNTRYCODE");
        }

        // use locale as last option
        if (TextUtils.isEmpty(code)) {
            // The SIM gives a two-letter code while getISO3Country gives a three-letter one, so
            // callers get either form depending on which source answered.
            code = getLocaleCountryCode(context);
        }

        return code;
    }

    /**
     * Returns the country code from the sim, or an empty string
     */
    public static String getSimCountryCode(Context context) {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns an empty string only when there is no TelephonyManager; otherwise it returns
        // whatever the SIM reports, which may also be empty.
        return phone != null ? phone.getSimCountryIso() : "";
    }

    /**
     * Returns the country code from the user's locale OR an empty string if there is no context
     */
    public static String getLocaleCountryCode(Context context) {
        if (context != null) {
            return context.getResources().getConfiguration().locale.getISO3Country();
        }
        return "";
    }

    public static String getDefaultCode() {
        return "0";
    }

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static int get24HourFlag(Context context) {
        return is24HourFormat(context) ? 1 : 0;
    }

    public static int getDateOrderFlag(Context context) {
        String pattern = getDatePattern(context);
        // For example, a localized pattern "dd/MM/yyyy" gives 1, "M/d/yy" gives 0, and an empty
        // pattern gives 0.
        if (!TextUtils.isEmpty(pattern) && pattern.startsWith("d")) {
            return 1;
        }
        return 0;
    }

    public static String getDatePattern(Context context) {
        if (context != null) {
            // The cast assumes the platform returns a SimpleDateFormat, since toLocalizedPattern
            // is defined there.
            SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(context);
            return format.toLocalizedPattern();
        }
        return "";
    }
    
    public static long getGmtMidnightMillis() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Takes today's GMT midnight and subtracts the default zone's raw offset, which leaves out
        // daylight saving. At UTC+2, for example, the result is 22:00 GMT on the previous day,
        // which is local midnight of the current GMT date.
        return cal.getTimeInMillis() - TimeZone.getDefault().getRawOffset();
    }

    public static long toEpochSeconds(byte[] dateTimeBytes) {
        Calendar mCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        try {
            // Expects at least five bytes: a two-digit year, a month from 1 to 12, the day, the
            // hour and the minute. The year is widened by SimpleDateFormat's two-digit-year rule
            // relative to the current date, and month 3 becomes Calendar.MONTH 2.
            String yearString = String.format(Locale.UK, "%02d", dateTimeBytes[0]);
            Date twoDigitYearDate = new SimpleDateFormat("yy", Locale.UK).parse(yearString);
            int fourDigitYear = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.UK).format(twoDigitYearDate));
            mCalendar.set(Calendar.YEAR, fourDigitYear);
            mCalendar.set(Calendar.MONTH, dateTimeBytes[1] - 1);
            mCalendar.set(Calendar.DAY_OF_MONTH, dateTimeBytes[2]);
            mCalendar.set(Calendar.HOUR_OF_DAY, dateTimeBytes[3]);
            mCalendar.set(Calendar.MINUTE, dateTimeBytes[4]);
            mCalendar.set(Calendar.SECOND, 0);
            // The calendar still holds the milliseconds from its creation time, but dividing by
            // 1000 drops them.
            return mCalendar.getTimeInMillis() / 1000L;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only after a parse failure; an array shorter than five bytes throws instead of
        // returning -1.
        return -1L;
    }

    public static String buildUrl(String server, Map<String, String> params) {

        Uri.Builder builder = new Uri.Builder();
        for (String s: params.keySet()) {
            builder.appendQueryParameter(s, params.get(s));
        }

        // The builder has no scheme or path, so its string is just the encoded query, such as
        // "?a=1&b=2", appended directly to server. Parameter order follows the map's key
        // iteration.
        return server + builder.build().toString();
    }

    public static double kmToMiles(double val) {
        return val * 0.62137119;
    }

    public static double milesToKm(double val) {
        return val * 1.609344;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // Any installed package resolves here; only NameNotFoundException maps to false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
