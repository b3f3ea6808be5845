/*
 * Turns an Android status-bar notification into a NabuNotification. extractPayload reads the
 * notification's extras by reflection into a RazerNotification, cleans each text field and picks a
 * numeric type id. createNotification then rejects unusable payloads and, by package name, picks
 * one of three strategies. Each strategy splits a text line into sender and message on ":" or " "
 * and ends in buildNotification. That method attaches the stored NotificationItemConfig whose name
 * equals the package. The type id depends on lists of SMS, email, call, alarm and calendar apps
 * queried from PackageManager on every call. containsHash separately checks a hash against the
 * addresses PairingManager has pending.
 */
package com.tallavik.android.nabu.controller.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.controller.AppResources;
import com.tallavik.android.nabu.controller.models.NabuNotification;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.RazerNotification;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NotificationUtils {

    /**
     * Creates a notification from the given data
     *
     * @param context a context for string matching
     * @param data    a data containing the notification data
     * @return the notification, or null if the data is not usable
     */
    public NabuNotification createNotification(Context context, StatusBarNotification data) {
        // Extract the payload
        RazerNotification extractedPayload = extractPayload(context, data);

        // Validate the notification
        if (extractedPayload == null || TextUtils.isEmpty(extractedPayload.packageName)
                || (TextUtils.isEmpty(extractedPayload.title)
                && TextUtils.isEmpty(extractedPayload.bigTitle)
                && TextUtils.isEmpty(extractedPayload.tickerText))
                || (TextUtils.equals(extractedPayload.title, "null")
                && TextUtils.equals(extractedPayload.bigTitle, "null")
                && TextUtils.equals(extractedPayload.tickerText, "null"))) {
            // Missing extras reach here as the literal string "null", because extractPayload uses
            // String.valueOf. The payload is therefore rejected when title, big title and ticker
            // are all empty or all "null".
            return null;
        }

        // Handle the notification based on list of known packages
        if (extractedPayload.packageName.equalsIgnoreCase("com.sonyericsson.conversations")) {
            return createFromData(context, extractedPayload);
        } else if (extractedPayload.packageName.equalsIgnoreCase("com.whatsapp")
                || extractedPayload.packageName.equalsIgnoreCase("com.twitter.android")
                || extractedPayload.packageName.startsWith("com.skype")
                || extractedPayload.packageName.startsWith("com.facebook")
                || extractedPayload.packageName.equals("com.google.android.gm")) {
            // For these packages, the last entry of textLines is used rather than the first.
            return createFromLastLine(context, extractedPayload);
        } else {
            return createFromSenderAndText(context, extractedPayload);
        }
    }

    /**
     * Uses only the first text line. If that line contains a space, the text before the first
     * space is the sender and the rest is the message, so "Anna Hello there" gives "Anna" and
     * "Hello there". Returns null when there are no lines and the ticker is "null".
     */
    public NabuNotification createFromData(Context context, RazerNotification data) {
        NabuNotification notification = null;
        if (data.textLines != null) {
            if (data.textLines[0].contains(" ")) {
                notification = createFromSplit(context, data, data.textLines[0], " ");
            } else {
                notification = buildNotification(
                        context, data.packageName, data.notifyId, data.title, data.textLines[0]);
            }
        } else if (data.tickerText != null && !TextUtils.equals(data.tickerText, "null")) {
            notification = createFromTicker(context, data);
        }

        return notification;
    }

    public NabuNotification createFromLastLine(Context context, RazerNotification data) {
        NabuNotification notification = null;
        if (data.textLines != null) {
            // The index of the final entry in textLines.
            int lastPointer = data.textLines.length - 1;
            notification = createFromLine(context, data, data.textLines[lastPointer]);
        } else if (data.tickerText != null && !TextUtils.equals(data.tickerText, "null")) {
            notification = createFromTicker(context, data);
        }

        return notification;
    }

    public NabuNotification createFromSenderAndText(Context context, RazerNotification data) {
        NabuNotification notification = null;
        String sender;
        String message;

        // Tries sources in order: the first text line, then the ticker, then title or big title
        // paired with text or big text.
        if (data.textLines != null) {
            // Get sender and message
            notification = createFromLine(context, data, data.textLines[0]);

        } else if (!TextUtils.equals(data.tickerText, "null")) {
            notification = createFromTicker(context, data);
        } else {
            // Get sender
            if (!TextUtils.equals(data.title, "null")) {
                sender = data.title;
            } else if (!TextUtils.equals(data.bigTitle, "null")) {
                sender = data.bigTitle;
            } else {
                sender = null;
            }

            // Get message
            if (!TextUtils.isEmpty(sender)) {
                if (!TextUtils.isEmpty(data.text) && !TextUtils.equals(data.text, "null")) {
                    message = data.text;
                } else if (!TextUtils.isEmpty(data.bigText) && !TextUtils.equals(data.bigText, "null")) {
                    message = data.bigText;
                } else {
                    message = null;
                }
            } else {
                message = null;
            }

            // Validate
            if (!TextUtils.isEmpty(sender) && !TextUtils.isEmpty(message)
                    && !sender.equalsIgnoreCase("null") && !message.equalsIgnoreCase("null")) {
                notification = buildNotification(context, data.packageName, data.notifyId, sender, message);
            }
        }

        return notification;
    }

    /**
     * A ticker such as "Anna: Hi" splits into sender "Anna" and message "Hi". A ticker without ":"
     * uses the payload's title and text unchanged.
     */
    private NabuNotification createFromTicker(Context context, RazerNotification data) {
        NabuNotification notification;

        if (data.tickerText.contains(":")) {
            notification = createFromSplit(context, data, data.tickerText, ":");
        } else {
            notification = buildNotification(context, data.packageName, data.notifyId, data.title, data.text);
        }

        return notification;
    }
    /**
     * Splits the line on ":" when one is present. Otherwise the line becomes the message, with the
     * payload title as sender.
     */
    private NabuNotification createFromLine(Context context, RazerNotification data, String line) {
        NabuNotification notification;

        if (line.contains(":")) {
            notification = createFromSplit(context, data, line, ":");
        } else {
            notification = buildNotification(context, data.packageName, data.notifyId, data.title, line);
        }

        return notification;
    }

    /**
     * Both halves come from the first occurrence of the splitter. Callers pass only one-character
     * splitters they have already found with contains.
     */
    private NabuNotification createFromSplit(Context context, RazerNotification data, String line, String splitter) {
        String sender = substringBeforeDelimiter(line, splitter);
        String message = substringAfterDelimiter(line, splitter);
        return buildNotification(context, data.packageName, data.notifyId, sender, message);
    }

    private String substringBeforeDelimiter(String text, String delimiter) {
        // indexOf would be -1 and substring would throw if the delimiter were absent; every caller
        // checks contains first.
        return text.substring(0, text.indexOf(delimiter)).trim();
    }

    private String substringAfterDelimiter(String text, String delimiter) {
        // Adding 1 skips exactly one character, which matches the one-character delimiters in use.
        // Later colons become spaces: "Bob: time: 10:30" gives the message "time  10 30".
        return text.substring(text.indexOf(delimiter) + 1).replaceAll(":", " ").trim();
    }

    /**
     * Logs the raw notification, then reads each extra through String.valueOf, so absent keys
     * become "null". It returns null when the extras carry the key EXTRA_IGNORE_NOTIFICATION. Any
     * exception is caught and leaves the defaults (empty strings and null lines), so a payload is
     * still built. The type id is chosen afterwards.
     */
    private RazerNotification extractPayload(Context mContext, StatusBarNotification data) {
        String title = "";
        String bigTitle = "";
        String text = "";
        String bigText = "";
        String summaryText = "";
        String subText = "";
        CharSequence[] textLines = null;
        String tickerText = "";
        Log.e("BLENotificationUtils", data.getId() + " ");
        Log.e("BLENotificationUtils", data.getPackageName());
        Log.e("BLENotificationUtils", new Date(data.getPostTime()).toString());
        Log.e("BLENotificationUtils", data.getNotification().toString());

        Notification n = data.getNotification();

        try {
            // getField finds only public fields. When the field is absent, getField throws
            // NoSuchFieldException, which the catch below handles.
            Field f = Class.forName(android.app.Notification.class.getName()).getField("extras"); //fetches extras field from Notification Class
            if (f != null) {
                Bundle extras = (Bundle) f.get(n);

                if (extras.containsKey("EXTRA_IGNORE_NOTIFICATION")) {
                    return null;
                }
                tickerText = String.valueOf(n.tickerText);
                Log.e("BLENotificationUtils", "Ticker Text= " + tickerText);

                title = String.valueOf(extras.get("android.title"));
                Log.e("BLENotificationUtils", "Title= " + title);

                bigTitle = String.valueOf(extras.get("android.title.big"));
                Log.e("BLENotificationUtils", "Big Title= " + bigTitle);

                bigText = String.valueOf(extras.get("android.bigText"));
                Log.e("BLENotificationUtils", "Big Text= " + bigText);

                // textLines is set only when the extra really is a CharSequence array; any other
                // type leaves it null.
                Object l = extras.get("android.textLines");
                if (l != null && l instanceof CharSequence[]) {
                    textLines = (CharSequence[]) l;
                    if (textLines != null) {
                        for (int i = 0; i < textLines.length; i++) {
                            CharSequence j = textLines[i];
                            Log.e("BLENotificationUtils", "Text Lines= " + j);
                        }
                    }
                }

                text = String.valueOf(extras.get("android.text"));
                Log.e("BLENotificationUtils", "Extra Text= " + text);

                summaryText = String.valueOf(extras.get("android.summaryText"));
                Log.e("BLENotificationUtils", "Summart Text= " + summaryText);

                subText = String.valueOf(extras.get("android.subText"));
                Log.e("BLENotificationUtils", "Sub Text= " + subText);
            } else {
                subText = "";
                text = "";
                bigText = "";
                summaryText = "";
                textLines = null;
                bigTitle = "";
                title = "";
                tickerText = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RazerNotification razerNotification = new RazerNotification();
        razerNotification.packageName = data.getPackageName();
        razerNotification.title = cleanText(title);
        razerNotification.bigTitle = cleanText(bigTitle);
        razerNotification.text = cleanText(text);
        razerNotification.bigText = cleanText(bigText);
        razerNotification.summaryText = cleanText(summaryText);
        razerNotification.subText = cleanText(subText);
        razerNotification.textLines = cleanLines(textLines);
        razerNotification.tickerText = cleanText(tickerText);

        // The test phrase is made from two app strings joined by a space. It is searched for in
        // the raw, uncleaned text. When found, the phrase itself is passed to getTypeId, which
        // maps it to RAZER_DEFAULT instead of using the package.
        String testMessage = mContext.getString(AppResources.string.test) + " " +
                mContext.getString(AppResources.string.message).trim();

        if (text.contains(testMessage)) {
            razerNotification.notifyId = getTypeId(mContext, testMessage);
        } else {
            razerNotification.notifyId = getTypeId(mContext, data.getPackageName());
        }

        return razerNotification;
    }

    /**
     * A null array stays null, which the builders treat as "no lines". Null entries become "null"
     * through String.valueOf before cleaning.
     */
    private String[] cleanLines(CharSequence[] textLines) {
        String[] cleanLines;
        if (textLines == null) {
            cleanLines = null;
        } else {
            cleanLines = new String[textLines.length];
            for (int i = 0; i < cleanLines.length; i++) {
                String current = String.valueOf(textLines[i]);
                String cleanText = cleanText(current);
                cleanLines[i] = cleanText;
            }
        }

        return cleanLines;
    }


    private String cleanText(String variable) {
        return variable.replaceAll("[\\s\\u00A0]+$", ":")
                .replaceAll("  ", ":")
                .replaceAll(" \u00A0 ", ":")
                .trim();
    }

    /**
     * Checks run in a fixed order and the first match wins. So com.whatsapp is mapped to WHATS_APP
     * only if it is in none of the five queried lists. Five PackageManager queries run on every
     * call, whichever branch is chosen.
     */
    private static int getTypeId(Context mContext, String packageName) {
        int typeId;

        List<String> smsPackageList = getSmsPackages(mContext);
        List<String> emailPackageList = getEmailPackages(mContext);
        List<String> alarmPackageList = getAlarmPackages(mContext);
        List<String> callsPackageList = getCallPackages(mContext);
        List<String> calendarPackageList = getCalendarPackages(mContext);

        String key;

        // This matches the test phrase built in extractPayload, ignoring case.
        if (packageName.equalsIgnoreCase(mContext.getString(AppResources.string.test) + " "
                + mContext.getString(AppResources.string.message).trim())) {
            key = "RAZER_DEFAULT";
        } else if (packageName.startsWith("com.skype")) {
            key = "SKYPE";
        } else if ("com.facebook.katana".equalsIgnoreCase(packageName)
                || "com.facebook.orca".equalsIgnoreCase(packageName)) {
            key = "FACEBOOK";
        } else if ("com.joelapenna.foursquared".equalsIgnoreCase(packageName)) {
            key = "FOUR_SQUARE";
        } else if ("com.foursquare.robin".equalsIgnoreCase(packageName)) {
            key = "FOUR_SQUARE";
        } else if ("com.google.android.apps.maps".equalsIgnoreCase(packageName)) {
            key = "GOOGLE_MAPS";
        } else if ("com.instagram.android".equalsIgnoreCase(packageName)) {
            key = "INSTAGRAM";
        } else if ("com.tallavik.comms".equalsIgnoreCase(packageName)) {
            key = "RAZER_COMMS";
        } else if ("com.twitter.android".equalsIgnoreCase(packageName)) {
            key = "TWITTER";
        } else if ("com.tencent.mm".equalsIgnoreCase(packageName)) {
            key = "WECHAT";
        } else if (containsPackage(smsPackageList, packageName)) {
            key = "SMS";
        } else if (containsPackage(emailPackageList, packageName)) {
            key = "EMAIL";
        } else if (containsPackage(callsPackageList, packageName)) {
            key = "INCOMING_CALL";
        } else if (containsPackage(alarmPackageList, packageName)) {
            key = "REMAINDER";
        } else if (containsPackage(calendarPackageList, packageName)) {
            key = "REMAINDER";
        } else if ("com.whatsapp".equalsIgnoreCase(packageName)) {
            key = "WHATS_APP";
        } else {
            key = "GENERIC_NOTIFICATION";
        }

        try {
            // byteValue narrows the stored Integer, so codes above 127 wrap, for example 200
            // becomes -56. If the key is missing, the null cast fails in byteValue, and the
            // generic code is used instead.
            typeId = ((Integer) NabuNotification.TypeCodes.typeCodes().get(key)).byteValue();
        } catch (Exception e) {
            typeId = ((Integer) NabuNotification.TypeCodes.typeCodes().get("GENERIC_NOTIFICATION")).byteValue();
        }

        return typeId;
    }

    /**
     * Only the package name being tested is trimmed and lowercased. List entries are compared as
     * returned, so a match needs them to be lowercase already.
     */
    private static boolean containsPackage(List<String> list, final String packageName) {
        final String cmp = packageName.trim().toLowerCase();
        return list.contains(cmp);
    }

    /**
     * The notify id comes from getTypeId, and the config is looked up by package name.
     */
    public static NabuNotification buildNotification(Context mContext, String packageName, int notifyId, String sender, String message) {
        NotificationItemConfig config = findConfig(mContext, packageName);
        return new NabuNotification(notifyId, sender, message, config);
    }

    public static NabuNotification buildNotificationWithType(Context mContext, String packageName, String typeCode, String sender, String message, String notificationColor) {
        NotificationItemConfig config = findConfig(mContext, packageName);
        return new NabuNotification(typeCode, sender, message, notificationColor, config);
    }

    /**
     * Loads every stored NotificationItemConfig on each call and returns the first whose name
     * equals the package exactly. If none matches, it returns a new default config without storing
     * it.
     */
    private static NotificationItemConfig findConfig(Context mContext, String packageName) {
        Iterator<?> iterator = AvroStore.getInstance(mContext).load(new NotificationItemConfig()).iterator();
        NotificationItemConfig config;
        while (iterator.hasNext()) {
            config = (NotificationItemConfig) iterator.next();
            if (TextUtils.equals(config.name, packageName)) {
                return config;
            }
        }
        config = new NotificationItemConfig();
        return config;
    }

    /**
     * Collects the packages of activities that resolve ACTION_VIEW on an "smsto:" URI. The extras
     * put on the intent play no part in intent filter matching.
     */
    public static List<String> getSmsPackages(Context context) {

        PackageManager packageManager = context.getPackageManager();

        ArrayList<String> apps = new ArrayList<>(2);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.putExtra("address", "");
        intent.putExtra("sms_body", "");

        intent.setData(Uri.parse("smsto:"));

        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo resInfo : resInfos) {
            apps.add(resInfo.activityInfo.packageName);
        }

        return apps;
    }

    /**
     * Collects the packages of activities that handle ACTION_SET_ALARM; getTypeId maps them to
     * REMAINDER.
     */
    public static List<String> getAlarmPackages(Context context) {
        List<String> apps = new ArrayList<>(2);
        Intent alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(alarmIntent, 0);

        for (ResolveInfo resInfo : resInfos) {
            apps.add(resInfo.activityInfo.packageName);
        }

        return apps;
    }

    /**
     * Collects the packages of activities that can edit a calendar event MIME type; getTypeId also
     * maps these to REMAINDER.
     */
    public static List<String> getCalendarPackages(Context context) {
        ArrayList<String> apps = new ArrayList<>(2);

        Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
        calendarIntent.setType("vnd.android.cursor.item/event");
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(calendarIntent, 0);
        for (ResolveInfo resInfo : resInfos) {
            apps.add(resInfo.activityInfo.packageName);
        }

        return apps;
    }

    /**
     * Collects the packages of activities that handle ACTION_SENDTO on a mailto URI. The address
     * only gives the URI a recipient.
     */
    public static List<String> getEmailPackages(Context context) {
        ArrayList<String> emailList = new ArrayList<>(3);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "user@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo resInfo : resolveInfos) {
            emailList.add(resInfo.activityInfo.packageName);
        }

        return emailList;
    }

    /**
     * Merges handlers of ACTION_CALL and ACTION_DIAL on "tel:" and keeps only system apps,
     * excluding Skype and contacts packages. A package that handles both actions is added twice,
     * which does not change contains checks.
     */
    public static List<String> getCallPackages(Context context) {
        List<String> appsList = new ArrayList<>(3);

        Intent callIntent = new Intent();
        callIntent.setAction(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"));
        List<ResolveInfo> callList = context.getPackageManager().queryIntentActivities(callIntent, 0);

        Intent dialIntent = new Intent();
        dialIntent.setAction(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:"));
        List<ResolveInfo> dialList = context.getPackageManager().queryIntentActivities(dialIntent, 0);

        List<ResolveInfo> allList = new ArrayList<ResolveInfo>();
        allList.addAll(callList);
        allList.addAll(dialList);

        for (ResolveInfo resolveInfo : allList) {
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            if (isSystemApp(applicationInfo)) {
                String packagename = resolveInfo.activityInfo.packageName;
                if (!packagename.startsWith("com.skype.") && !packagename.startsWith("com.android.contacts"))
                    appsList.add(packagename);
            }
        }

        return appsList;
    }

    private static boolean isSystemApp(ApplicationInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit of the application's flags.
        return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * For each pending address, adds the absolute values of hashCode() and hashCode() + 1. For
     * example, a hash of -5 adds 5 and 4. Negating Integer.MIN_VALUE leaves it negative, and
     * hashCode() + 1 on Integer.MAX_VALUE overflows to Integer.MIN_VALUE.
     */
    public static boolean containsHash(int hash) {
        List<Integer> pendingHashNotice = new ArrayList<Integer>();
        Set<String> pendingAddresses = PairingManager.getInstance().getPendingAddresses();

        int val;
        for (String addressStr : pendingAddresses) {
            val = addressStr.hashCode();
            if (val < 0) {
                val = -1 * val;
            }

            pendingHashNotice.add(val);

            val = (addressStr.hashCode() + 1);
            if (val < 0) {
                val = -1 * val;
            }
            pendingHashNotice.add(val);
        }

        // Returns false when there are no pending addresses; otherwise it is true only if the
        // given hash equals one of the collected values.
        return pendingHashNotice.size() > 0
                && pendingHashNotice.contains(hash);
    }


}
