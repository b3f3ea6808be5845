/*
 * Builds and posts Android status-bar notifications for the app: a general message, low battery,
 * earned badges, firmware updates, a persistent do-not-disturb notice per device address, and
 * pushed messages whose texts, icons and tap target come from the caller. Each show method fills a
 * Notification.Builder and posts it through NotificationManager. Most also attach a PendingIntent
 * whose activity or receiver class is looked up by name at runtime under the context's package.
 * Fixed ids make a repeat call replace the earlier notification, while random ids add a new one
 * each time. getGoalMessage only builds text: it turns today's progress against the main goal into
 * a message and records in UserPrefs which threshold band was announced.
 */
package com.tallavik.android.nabu.controller.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.AppResources;
import com.tallavik.android.nabu.controller.models.Badge;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.UserDataV7;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class NotificationHelper
{
    /**
     * Posts a titled message under a fresh random id, so each call adds a separate notification
     * instead of replacing one. No content intent is set, so tapping only dismisses it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showNotification(Context context, final String notificationTitle, final String notificationMessage)
    {
        Notification.Builder builder = new Notification.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(AppResources.NotificationIcons.nabu_logo_woring)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage);
        // setColor exists only from API 21, so the accent color is applied only there; older
        // devices keep the default look.
        if (Build.VERSION.SDK_INT >= 21)
            builder.setColor(context.getResources().getColor(AppResources.ColorResources.green_notification));

        Notification notification = builder.build();
        // A new Random is made per call; if two ids collide by chance, the older notification is
        // replaced.
        int id = (new Random()).nextInt();
        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        manager.notify(id, notification);
    }

    /**
     * Low-battery warning under the fixed id 1032, so repeated warnings update one entry instead
     * of stacking; tapping opens the splash activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showLowBatteryNotification(Context context)
    {
        Notification.Builder builder = new Notification.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(AppResources.NotificationIcons.nabu_logo_woring)
                .setContentTitle(context.getString(AppResources.StringResources.app_name))
                .setContentText(context.getString(AppResources.StringResources.low_battery_message));

        if (android.os.Build.VERSION.SDK_INT >= 21)
        {
            builder.setColor(context.getResources().getColor(AppResources.ColorResources.green_notification));
        }
        // With CLEAR_TOP, if the splash activity is already in the task, the activities above it
        // are finished instead of a new copy being stacked on top.
        final Intent result = new Intent(context, getSplashActivity(context));
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and refreshes
        // its extras. Because showMessageNotification targets the same splash activity the same
        // way, both methods share one PendingIntent.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, result, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(1032, builder.build());
    }

    /**
     * Announces an earned badge with text built as "<you have earned> <distance> <miles badge>".
     * For example, distance 5 yields the earned string, "5" and the badge string joined by spaces.
     * Tapping opens the badges activity with the badge passed along.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showBadgeNotification(Context context, Badge badge)
    {
        String message = String.format("%s %s %s", context.getString(AppResources.StringResources.you_have_earned),
                badge.distance, context.getString(AppResources.StringResources.miles_badge));
        Notification.Builder builder = new Notification.Builder(context)
                .setAutoCancel(true);
        builder.setSmallIcon(AppResources.NotificationIcons.notification_badge);
        builder.setContentTitle(context.getString(AppResources.StringResources.app_name));
        builder.setContentText(message);

        if (android.os.Build.VERSION.SDK_INT >= 21)
        {
            builder.setColor(context.getResources().getColor(AppResources.ColorResources.green_notification));
            // BigTextStyle lets the whole message show when the notification is expanded, instead
            // of one cut-off line.
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }
        final Intent result = new Intent(context, getBadgesActivity(context));
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The badges activity receives the distance under "DISTANCE" and the Badge under "BADGES".
        // The putExtra call compiles only because Badge fits a Parcelable or Serializable
        // overload.
        result.putExtra("DISTANCE", badge.distance);
        result.putExtra("BADGES", badge);
        final PendingIntent resultPendingIntent = PendingIntent
                .getActivity(context, 0, result, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1036, so a newer badge notification replaces the previous one.
        mNotifyMgr.notify(1036, builder.build());
    }

    /**
     * Posts free text with an expandable body under the fixed id 1033, so each call replaces the
     * last message notification; tapping opens the splash activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showMessageNotification(Context context, String message)
    {
        Notification.Builder builder = new Notification.Builder(context)
                .setAutoCancel(true);
        builder.setSmallIcon(AppResources.NotificationIcons.nabu_logo_woring);
        builder.setContentTitle(context.getString(AppResources.StringResources.app_name));
        builder.setContentText(message);

        if (android.os.Build.VERSION.SDK_INT >= 21)
        {
            builder.setColor(context.getResources().getColor(AppResources.ColorResources.green_notification));
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }
        final Intent result = new Intent(context, getSplashActivity(context));
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent resultPendingIntent = PendingIntent
                .getActivity(context, 0, result, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(1033, builder.build());
    }

    /**
     * Returns notification text for the user's main goal once progress reaches 90%, or an empty
     * string. Progress falls into exactly one band: 90–99, 100–109, or 110 and above. A band's
     * text is built only while its UserPrefs flag reads false, and building it sets that flag. As
     * a result, a band already flagged, progress under 90, or a goal type other than 1–4 all yield
     * "".
     */
    public static String getGoalMessage(Context context, FitnessHistory entity)
    {
        Goals goals = PairingManager.getInstance().getGoals(context);
        StringBuilder goalString = new StringBuilder();
        int type = goals.mainGoal;
        // All three flags are read once, before the switch, so a flag set later in this call does
        // not change any branch within the same call.
        boolean sentNinePercentGoalMessage = UserPrefs.isGoalsNotification(context, 90);
        boolean sentHundredPercentGoalMessage = UserPrefs.isGoalsNotification(context, 100);
        boolean sentHundredTenPercentGoalMessage = UserPrefs.isGoalsNotification(context, 110);

        switch (type)
        {
            case 1:     //steps
                // Integer math truncates: 9,999 steps against a goal of 10,000 gives 99, which
                // stays in the 90% band. goals.steps must not be 0, since integer division by zero
                // throws ArithmeticException.
                int percent = entity.steps * 100 / goals.steps;
                if (percent >= 90)
                {
                    // The percent >= 90 test repeats the outer guard; the band is actually decided
                    // by percent < 100 here, then by percent < 110 below.
                    if (percent >= 90 && percent < 100)
                    {
                        if (!sentNinePercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.ninty_percent_goal_title)).append("\n");
                            // Reports the steps still missing. For example, a goal of 10,000 with
                            // 9,500 done gives percent 95, and the number 500 sits between the
                            // "only" and "steps" texts.
                            goalString.append(context.getString(AppResources.StringResources.only)).append(" ").append(goals.steps - entity.steps).append(" ")
                                    .append(context.getString(AppResources.StringResources.steps_small)).append(" ")
                                    .append(context.getString(AppResources.StringResources.to_hit_your_daily_goal));
                            UserPrefs.setGoalsNotification(context, 90, true);
                        }
                    }
                    else if (percent < 110)
                    {
                        if (!sentHundredPercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.hundred_percent_goal)).append("\n");
                            // The 100% band states the goal figure itself (for example 10,000),
                            // not the steps actually taken.
                            goalString
                                    .append(context.getString(AppResources.StringResources.you_reached_hundred_percent_goal)).append(" ").append(goals.steps)
                                    .append(" ").append(context.getString(AppResources.StringResources.steps_small));
                            UserPrefs.setGoalsNotification(context, 100, true);
                        }
                    }
                    else if (percent >= 110)
                    {
                        if (!sentHundredTenPercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.hundred_ten_percent_goal)).append("\n");
                            // Reports the surplus. For example, 11,200 steps against 10,000 gives
                            // percent 112 and the figure 1200 before the "above your goal" text.
                            goalString
                                    .append(context.getString(AppResources.StringResources.you_are)).append(" ").append(entity.steps - goals.steps).append(" ")
                                    .append(context.getString(AppResources.StringResources.steps_small)).append(" ")
                                    .append(context.getString(AppResources.StringResources.above_your_goal));
                            UserPrefs.setGoalsNotification(context, 110, true);
                        }
                    }
                }
                break;
            case 2:     //distance
                // Distances are handled in meters. The metric branches treat values under 1000 as
                // meters and divide by 1000 for kilometers, while the other branches divide by
                // 1000 before converting kilometers to miles.
                percent = (int) (entity.distanceWalked * 100 / goals.distance);
                // User data only decides the display unit: when it is null or its height unit is
                // not Metric, miles are shown.
                UserDataV7 userData = PairingManager.getInstance().getUserData(context);
                // Locale.US fixes the grouping comma and decimal point whatever the device locale.
                // This one formatter is reconfigured inside each branch, so every branch sets both
                // fraction-digit limits before it formats.
                NumberFormat decimal = NumberFormat.getNumberInstance(Locale.US);

                if (percent >= 90)
                {
                    if (percent >= 90 && percent < 100)
                    {
                        if (!sentNinePercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.ninty_percent_goal_title)).append("\n");
                            boolean shouldAppendMeter = false;
                            if (userData != null && userData.GetHeightFitnessUnit() == FitnessUnit.Metric)
                            {
                                // Remaining distance decides the unit. A goal of 8000 with 7500
                                // walked gives percent 93 and value 500, shown as "500" with the
                                // meter abbreviation. A goal of 10,000 with 9,000 walked gives
                                // 1000, which switches to "1.00" with the km text.
                                float value = goals.distance - entity.distanceWalked;
                                decimal.setMaximumFractionDigits(0);
                                decimal.setMinimumFractionDigits(0);
                                // Formatted first with no decimals; the result is overwritten
                                // below once the value reaches a full kilometer.
                                String input = decimal.format(value);
                                if (value >= 1000)
                                {
                                    decimal.setMaximumFractionDigits(2);
                                    decimal.setMinimumFractionDigits(2);
                                    input = decimal.format(value / 1000);
                                }
                                else
                                    shouldAppendMeter = true;

                                goalString
                                        .append(context.getString(AppResources.StringResources.only)).append(" ").append(input).append(" ")
                                        .append(shouldAppendMeter ? context.getString(AppResources.StringResources.meter_abbr) : context.getString(
                                                AppResources.StringResources.km)).append(" ")
                                        .append(context.getString(AppResources.StringResources.to_hit_your_daily_goal));
                            }
                            else
                            {
                                // Miles get up to three decimals with no forced trailing zeros, so
                                // half a mile prints as "0.5".
                                decimal.setMaximumFractionDigits(3);
                                decimal.setMinimumFractionDigits(0);
                                goalString
                                        .append(context.getString(AppResources.StringResources.only)).append(" ")
                                        .append(decimal.format(CommonUtils.kmToMiles((goals.distance - entity.distanceWalked) / 1000))).append(" ")
                                        .append(context.getString(AppResources.StringResources.miles)).append(" ")
                                        .append(context.getString(AppResources.StringResources.to_hit_your_daily_goal));
                            }
                            UserPrefs.setGoalsNotification(context, 90, true);
                        }
                    }
                    else if (percent < 110)
                    {
                        if (!sentHundredPercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.hundred_percent_goal)).append("\n");
                            if (userData != null && userData.GetHeightFitnessUnit() == FitnessUnit.Metric)
                            {
                                // The 100% band reports the goal distance itself, using the same
                                // meter-or-kilometer rule.
                                float value = goals.distance;
                                decimal.setMaximumFractionDigits(0);
                                decimal.setMinimumFractionDigits(0);
                                String input = decimal.format(value);
                                boolean shouldAppendMeter = false;
                                if (value >= 1000)
                                {
                                    decimal.setMaximumFractionDigits(2);
                                    decimal.setMinimumFractionDigits(2);
                                    input = decimal.format(value / 1000);
                                }
                                else
                                    shouldAppendMeter = true;

                                goalString.append(
                                        context.getString(AppResources.StringResources.you_reached_hundred_percent_goal)).append(" ").append(input).append(" ")
                                        .append(shouldAppendMeter ? context.getString(AppResources.StringResources.meter_abbr) : context.getString(
                                                AppResources
                                                        .StringResources
                                                        .km));
                            }
                            else
                            {
                                // In the miles branch, the converted goal goes straight into
                                // StringBuilder.append without passing through the decimal
                                // formatter used by the other branches.
                                goalString
                                        .append(context.getString(AppResources.StringResources.you_reached_hundred_percent_goal)).append(" ")
                                        .append(CommonUtils.kmToMiles(goals.distance / 1000)).append(" ").append(context.getString(AppResources.StringResources.miles));
                            }
                            UserPrefs.setGoalsNotification(context, 100, true);
                        }
                    }
                    else if (percent >= 110)
                    {
                        if (!sentHundredTenPercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.hundred_ten_percent_goal)).append("\n");
                            if (userData != null && userData.GetHeightFitnessUnit() == FitnessUnit.Metric)
                            {
                                // Surplus distance: 9,500 walked against a goal of 8,000 gives
                                // percent 118 and value 1500, shown as "1.50" with the km text.
                                float value = entity.distanceWalked - goals.distance;
                                decimal.setMaximumFractionDigits(0);
                                decimal.setMinimumFractionDigits(0);
                                String input = decimal.format(value);
                                boolean shouldAppendMeter = false;
                                if (value >= 1000)
                                {
                                    decimal.setMaximumFractionDigits(2);
                                    decimal.setMinimumFractionDigits(2);
                                    input = decimal.format(value / 1000);
                                }
                                else
                                    shouldAppendMeter = true;
                                goalString.append(context.getString(AppResources.StringResources.you_are))
                                        .append(" ").append(input).append(" ")
                                        .append(shouldAppendMeter ? context.getString(AppResources.StringResources.meter_abbr) : context.getString(AppResources.StringResources
                                                .km))
                                        .append(" ").append(context.getString(AppResources.StringResources.above_your_goal));
                            }
                            else
                            {
                                // Uses the same three-decimal miles format as the 90% band,
                                // applied here to the distance above the goal.
                                decimal.setMaximumFractionDigits(3);
                                decimal.setMinimumFractionDigits(0);
                                goalString
                                        .append(context.getString(AppResources.StringResources.you_are)).append(" ")
                                        .append(decimal.format(CommonUtils.kmToMiles((entity.distanceWalked - goals.distance) / 1000))).append(" ")
                                        .append(context.getString(AppResources.StringResources.miles)).append(" ")
                                        .append(context.getString(AppResources.StringResources.above_your_goal));
                            }
                            UserPrefs.setGoalsNotification(context, 110, true);
                        }
                    }
                }
                break;
            case 3:     //calories
                // Calories follow the same bands as steps; goals.calories must be nonzero for this
                // integer division.
                percent = entity.calories * 100 / goals.calories;
                if (percent >= 90)
                {
                    if (percent >= 90 && percent < 100)
                    {
                        if (!sentNinePercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.ninty_percent_goal_title)).append("\n");
                            goalString
                                    .append(context.getString(AppResources.StringResources.only)).append(" ").append(goals.calories - entity.calories).append(" ")
                                    .append(context.getString(AppResources.StringResources.calories)).append(" ")
                                    .append(context.getString(AppResources.StringResources.to_hit_your_daily_goal));
                            UserPrefs.setGoalsNotification(context, 90, true);
                        }
                    }
                    else if (percent < 110)
                    {
                        if (!sentHundredPercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.hundred_percent_goal)).append("\n");
                            goalString
                                    .append(context.getString(AppResources.StringResources.you_reached_hundred_percent_goal)).append(" ").append(goals.calories)
                                    .append(" ").append(context.getString(AppResources.StringResources.calories));
                            UserPrefs.setGoalsNotification(context, 100, true);
                        }
                    }
                    else if (percent >= 110)
                    {
                        if (!sentHundredTenPercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.hundred_ten_percent_goal)).append("\n");
                            goalString
                                    .append(context.getString(AppResources.StringResources.you_are)).append(" ").append(entity.calories - goals.calories).append(" ")
                                    .append(context.getString(AppResources.StringResources.calories)).append(" ")
                                    .append(context.getString(AppResources.StringResources.above_your_goal));
                            UserPrefs.setGoalsNotification(context, 110, true);
                        }
                    }
                }
                break;
            case 4:     //active minutes
                // Active minutes follow the same bands. For example, 27 of 30 minutes gives
                // percent 90 and "only 3 min" before the goal text; goals.activeMinutes must be
                // nonzero.
                percent = entity.activeMins * 100 / goals.activeMinutes;
                if (percent >= 90)
                {
                    if (percent >= 90 && percent < 100)
                    {
                        if (!sentNinePercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.ninty_percent_goal_title)).append("\n");
                            goalString
                                    .append(context.getString(AppResources.StringResources.only)).append(" ").append(goals.activeMinutes - entity.activeMins).append(" ")
                                    .append(context.getString(AppResources.StringResources.min)).append(" ")
                                    .append(context.getString(AppResources.StringResources.to_hit_your_daily_goal));
                            UserPrefs.setGoalsNotification(context, 90, true);
                        }
                    }
                    else if (percent < 110)
                    {
                        if (!sentHundredPercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.hundred_percent_goal)).append("\n");
                            goalString
                                    .append(context.getString(AppResources.StringResources.you_reached_hundred_percent_goal)).append(" ").append(goals.activeMinutes).append(" ")
                                    .append(context.getString(AppResources.StringResources.min));
                            UserPrefs.setGoalsNotification(context, 100, true);
                        }
                    }
                    else if (percent >= 110)
                    {
                        if (!sentHundredTenPercentGoalMessage)
                        {
                            goalString.append(context.getString(AppResources.StringResources.hundred_ten_percent_goal)).append("\n");
                            goalString
                                    .append(context.getString(AppResources.StringResources.you_are)).append(" ").append(entity.activeMins - goals.activeMinutes).append(" ")
                                    .append(context.getString(AppResources.StringResources.min)).append(" ")
                                    .append(context.getString(AppResources.StringResources.above_your_goal));
                            UserPrefs.setGoalsNotification(context, 110, true);
                        }
                    }
                }
                break;
        }
        // The result is empty when no branch appended anything.
        return goalString.toString();
    }

    /**
     * Firmware-update notice under the fixed id 283, with the launcher image as its large icon and
     * a grey accent; tapping opens the firmware update activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showFirmwareUpdateNotification(Context context)
    {
        Notification.Builder builder = new Notification.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(AppResources.NotificationIcons.upload)
                .setContentTitle(context.getString(AppResources.StringResources.notification_title))
                .setContentText(context.getString(AppResources.StringResources.firmware_update_available));
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                AppResources.NotificationIcons.ic_launcher));
        if (android.os.Build.VERSION.SDK_INT >= 21)
            builder.setColor(context.getResources().getColor(AppResources.ColorResources.grey));

        final Intent result = new Intent(context, getFirmwareUpdateActivity(context));
        // addFlags keeps any flags already on the intent, whereas the other methods replace them
        // with setFlags; NEW_TASK is the only one added here.
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launched activity receives -1 under this progress extra key.
        result.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_PROGRESS", -1);
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, result,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        final NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(283, builder.build());
    }

    /**
     * Resolves the firmware update activity by class name under context.getPackageName(). If no
     * such class exists, it prints the stack trace and returns null. The cast is unchecked, so a
     * class that is not an Activity would not be caught here.
     */
    private static Class<? extends Activity> getFirmwareUpdateActivity(Context context)
    {
        Class<? extends Activity> cls = null;
        try
        {
            cls = (Class<? extends Activity>) Class.forName(context.getPackageName() +
                    ".views.firmware_update.ActivityFirmwareUpdate");
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return cls;
    }

    /**
     * Same name-based lookup, for the badges screen opened by showBadgeNotification; returns null
     * when the class is absent.
     */
    private static Class<? extends Activity> getBadgesActivity(Context context)
    {
        Class<? extends Activity> cls = null;
        try
        {
            cls = (Class<? extends Activity>) Class.forName(context.getPackageName() +
                    ".views.badges.ActivityBadges");
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return cls;
    }

    /**
     * Same name-based lookup, for the splash activity shared by the low-battery, message and DND
     * notifications.
     */
    private static Class<? extends Activity> getSplashActivity(Context context)
    {
        Class<? extends Activity> cls = null;
        try
        {
            cls = (Class<? extends Activity>) Class.forName(context.getPackageName() +
                    ".views.splash.ActivitySplash");
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return cls;
    }


    /**
     * Shows or removes a persistent do-not-disturb notice for one device address; a null or empty
     * address does nothing. When enabled, it posts an ongoing max-priority notification with a
     * button that broadcasts to the DND receiver. When disabled, it cancels the notification with
     * the same address-derived id.
     */
    public static void showDndNotification(Context context, String address, boolean isDndEnabled)
    {
        if (TextUtils.isEmpty(address))
            return;

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id depends only on the address, so show and cancel for one device reach the same
        // notification, and different devices usually get separate ones. For example, a hashCode
        // of -5 gives -4, which is flipped to 4.
        int notificationId = address.hashCode() + 1;
        if (notificationId < 0)
            notificationId = notificationId * -1;

        if (isDndEnabled)
        {
            // Ongoing plus no auto-cancel keeps the notice on screen until the disabled branch
            // cancels it.
            Notification.Builder builder = new Notification.Builder(context)
                    .setAutoCancel(false)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(true)
                    .setSmallIcon(AppResources.NotificationIcons.nabu_logo_woring);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setColor(context.getResources().getColor(AppResources.ColorResources.green_notification));

            String title = context.getString(AppResources.StringResources.app_name);
            PairingManager pairingManager = PairingManager.getInstance();
            String selectedModel = pairingManager.getSelectedModel(context);
            String modelName = null;
            // The model code picks which product-name text ends the message; any code other than
            // the two checked gets the default name. selectedModel must not be null, since equals
            // is called on it.
            if (selectedModel.equals("02"))
                modelName = context.getString(AppResources.StringResources.razer_nabu_x);
            else if (selectedModel.equals("04"))
                modelName = context.getString(AppResources.StringResources.nabu_watch);
            else
                modelName = context.getString(AppResources.StringResources.razer_nabu);

            String message = context.getString(AppResources.StringResources.dnd_mode_enabled_for_) + modelName;
            builder.setContentTitle(title)
                    .setContentText(message);

            // The receiver is given the address, and DND_MODE carries isDndEnabled, which is
            // always true in this branch.
            Intent intent = new Intent(context, getDndReceiver(context));
            intent.putExtra("EXTRA_ADDRESS", address);
            intent.putExtra("DND_MODE", isDndEnabled);

            // PendingIntent matching ignores extras, so a fixed request code would let
            // FLAG_UPDATE_CURRENT overwrite one device's address with another's. Random request
            // codes keep the PendingIntent for each device separate.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(AppResources.NotificationIcons.close_icon,
                    context.getString(AppResources.StringResources.turn_off_dnd_mode), pendingIntent);

            Intent splashIntent = new Intent(context, getSplashActivity(context));
            builder.setContentIntent(PendingIntent.getActivity(context, new Random().nextInt(),
                    splashIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            mNotifyMgr.notify(notificationId, builder.build());
        }
        else
        {
            // Any exception thrown by cancel is printed instead of being propagated to the caller.
            if (mNotifyMgr != null)
            {
                try
                {
                    mNotifyMgr.cancel(notificationId);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolves the DND broadcast receiver by class name under the app package; returns null when
     * the class is absent.
     */
    private static Class<? extends BroadcastReceiver> getDndReceiver(Context context)
    {
        Class<? extends BroadcastReceiver> cls = null;
        try
        {
            cls = (Class<? extends BroadcastReceiver>) Class.forName(context.getPackageName() + ".receivers.DNDNotificationReciever");
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return cls;
    }

    /**
     * Posts a pushed message whose texts, icons and tap target all come from the caller. When link
     * is "app", the tap opens class module in packageName with extras decoded from queryString;
     * when it is "url", queryString is opened with ACTION_VIEW. Any other link value leaves an
     * empty Intent. Each call posts a new notification under a random id.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void showPushNotification(Context context, OkHttpClient message, String packageName,
                                            String clientId, String title, String description,
                                            String link, String module, String queryString,
                                            int resId, byte[] smallIconImage, byte[] largeIconImage)
    {
        Intent mIntentForClick = new Intent();

        switch (link)
        {
            case "app":
                mIntentForClick = new Intent();
                // The target is named by package and class strings, so it can be any component
                // reachable under those names.
                mIntentForClick.setClassName(packageName, module);
                mIntentForClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!TextUtils.isEmpty(queryString))
                {
                    // extras arrive as a Base64-encoded parcelled Bundle
                    byte[] bytes = Base64.decode(queryString, Base64.DEFAULT);
                    Bundle bundle = new Bundle();
                    Parcel p = Parcel.obtain();
                    // unmarshall leaves the read position at the end of the bytes.
                    // setDataPosition(0) rewinds before readFromParcel; without it, reading would
                    // begin past the data.
                    p.unmarshall(bytes, 0, bytes.length);
                    p.setDataPosition(0);
                    bundle.readFromParcel(p);
                    mIntentForClick.putExtras(bundle);
                }
                break;
            case "url":
                {
                    try
                    {
                        // Any exception while building the view intent is printed, and the empty
                        // Intent created above is kept.
                        String url = queryString;
                        mIntentForClick = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
        }

        // The request code is the current time cast to int, so pushes a millisecond or more apart
        // get separate PendingIntents. Flags of 0 mean an existing match is reused unchanged.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                mIntentForClick, 0);

        // These keys travel in the notification's own extras, not in the intent fired on tap.
        Bundle extras = new Bundle();
        extras.putBoolean("EXTRA_IGNORE_NOTIFICATION", true);
        extras.putString("EXTRA_PACKAGE_NAME", packageName);
        extras.putString("EXTRA_CLIENT_ID", clientId);
        extras.putString("EXTRA_CONTENT_TYPE", link);

        // Small icons built from an Icon need API 23. Older devices instead use the caller's
        // resource id for the small icon and a Bitmap decoded from largeIconImage. From API 23
        // both byte arrays must be non-null; below it, largeIconImage must be.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Icon smallIcon = Icon.createWithData(smallIconImage, 0, smallIconImage.length);
            Icon largeIcon = Icon.createWithData(largeIconImage, 0, largeIconImage.length);

            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setTicker(title)
                    .setExtras(extras)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(mPendingIntent)
                    .setAutoCancel(true)
                    .build();
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(new Random().nextInt(), notification);
        }
        else
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setTicker(title)
                    .setExtras(extras)
                    .setSmallIcon(resId)
                    .setLargeIcon(BitmapFactory.decodeByteArray(largeIconImage, 0, largeIconImage.length))
                    .setContentIntent(mPendingIntent)
                    .setAutoCancel(true)
                    .build();
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(new Random().nextInt(), notification);
        }
    }
}
