/*
 * Gathers string keys as static fields, so other code names each key once instead of repeating the
 * literal, plus a fixed list of permission names. The key fields are not final, so they are not
 * compile-time constants. Each read fetches the current value, and an assignment anywhere would
 * change the key that every later reader sees.
 */
package com.tallavik.android.nabu.base.util;

public class PrefKeys {
    public static String avatarKey = "SP_AVATAR";
    public static String genderKey = "SP_GENDER";
    public static String dateKey = "SP_DATE";
    public static String heightKey = "SP_HEIGHT";
    public static String weightKey = "SP_WEIGHT";
    public static String firstNameKey = "SP_FNAME";
    public static String lastNameKey = "SP_LNAME";
    public static String rzrIdKey = "SP_RZRID";
    public static String cityKey = "SP_CITY";
    public static String countryKey = "SP_COUNTRY";
    public static String timezoneKey = "SP_TIMEZONE";
    public static String heightUnitKey = "SP_HEIGHT_UNIT";
    public static String weightUnitKey = "SP_WEIGHT_UNIT";
    public static String autoTimezoneKey = "SP_AUTO_TIMEZONE";
    public static String autoLocationKey = "SP_AUTO_LOCATION";
    public static String pushNotificationEnabledKey = "SP_IS_PUSH_NOTIFICATION_ENABLED";
    /**
     * The EXTRA_ values share one prefix and the SP_ values another; nothing in this class ties
     * either group to a particular store, so the calling code decides how each is used.
     */
    public static String extraModel = "EXTRA_MODEL";
    public static String extraType = "EXTRA_TYPE";
    
    public static String extraEmail = "EXTRA_EMAIL";
    public static String extraFirstSetup = "EXTRA_FIRST_SETUP";
    public static String extraFromDeviceDetail = "EXTRA_FROM_DEVICE_DETAIL";
    public static String extraIsSyncing = "EXTRA_IS_SYNCING";

    public static String currentDeviceKey = "SP_CURRENT_DEVICE";
    public static String registrationKey = "SP_REGISTRATION_KEY";
    public static String userDataChangedKey = "SP_USER_DATA_CHANGED";
    public static String avatarChangedKey = "SP_AVATAR_CHANGED";
    public static String scanBannedKey = "SCAN_BANNED";
    public static String deviceRemovedKey = "DEVICE_REMOVED";
    public static String fwUpdateInProgressKey = "SP_FW_UPDATE_IN_PROGRESS";

    public static String extraStartTime = "EXTRA_START_TIME";
    public static String extraEndTime = "EXTRA_END_END";
    
    /**
     * final fixes only the array reference; any caller can still replace its elements.
     */
    public static final String[] facebookPermissions = new String[]{"email",
        "public_profile", "user_friends"};
}
