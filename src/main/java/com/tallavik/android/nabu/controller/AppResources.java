/*
 * Gathers resource ids into nested holder classes grouped by kind: strings, one XML resource,
 * colors, notification drawables and a second small string group. Each constant copies an id from
 * the app's generated R, except two drawables taken from the platform's android.R, so other code
 * can name resources through AppResources. Renaming or deleting a resource breaks the matching
 * line here at compile time. A copied id only resolves against this app's own Resources, not
 * another package's.
 */
package com.tallavik.android.nabu.controller;

import com.tallavik.android.nabuutility.R;

/**
 * The controller layer's names for the app's own resources. Every constant is the id that aapt
 * gives the resource of the same name in the app's R.
 */
public final class AppResources {

    /**
     * Private so this holder of nested constant classes is never instantiated.
     */
    private AppResources() {
    }

    /**
     * String ids, each named exactly like its resource, so a search for a resource name finds the
     * constant that carries it. Formatting or resolving the text is left to callers with a
     * Context.
     */
    public static final class StringResources {
        public static final int _complete = R.string._complete;
        public static final int above_your_goal = R.string.above_your_goal;
        public static final int app_name = R.string.app_name;
        public static final int calories = R.string.calories;
        public static final int creating_an_account_is_not_successful_ = R.string.creating_an_account_is_not_successful_;
        public static final int dnd_mode_enabled_for_ = R.string.dnd_mode_enabled_for_;
        public static final int firmware_update_available = R.string.firmware_update_available;
        public static final int handshake = R.string.handshake;
        public static final int hour_abbr = R.string.hour_abbr;
        public static final int hundred_percent_goal = R.string.hundred_percent_goal;
        public static final int hundred_ten_percent_goal = R.string.hundred_ten_percent_goal;
        public static final int km = R.string.km;
        public static final int low_battery_message = R.string.low_battery_message;
        public static final int meter_abbr = R.string.meter_abbr;
        public static final int miles = R.string.miles;
        public static final int miles_badge = R.string.miles_badge;
        public static final int min = R.string.min;
        public static final int min_abbr = R.string.min_abbr;
        public static final int nabu_watch = R.string.nabu_watch;
        public static final int ninty_percent_goal_title = R.string.ninty_percent_goal_title;
        public static final int no_user_data_found_ = R.string.no_user_data_found_;
        public static final int notification_title = R.string.notification_title;
        public static final int only = R.string.only;
        public static final int razer_nabu = R.string.razer_nabu;
        public static final int razer_nabu_x = R.string.razer_nabu_x;
        public static final int send_reset_email_is_not_successful_ = R.string.send_reset_email_is_not_successful_;
        public static final int sign_in_is_not_successful_ = R.string.sign_in_is_not_successful_;
        public static final int steps_small = R.string.steps_small;
        public static final int this_week = R.string.this_week;
        public static final int to_hit_your_daily_goal = R.string.to_hit_your_daily_goal;
        public static final int today = R.string.today;
        public static final int turn_off_dnd_mode = R.string.turn_off_dnd_mode;
        public static final int udpate_completed = R.string.udpate_completed;
        public static final int update_firmware_aborted = R.string.update_firmware_aborted;
        public static final int update_firmware_failed = R.string.update_firmware_failed;
        public static final int updating_firmware_ = R.string.updating_firmware_;
        public static final int yesterday = R.string.yesterday;
        public static final int you_are = R.string.you_are;
        public static final int you_have_earned = R.string.you_have_earned;
        public static final int you_reached_hundred_percent_goal = R.string.you_reached_hundred_percent_goal;
    }

    /**
     * Only the id of the XML resource named timezone is kept; opening and parsing that resource is
     * left to the caller.
     */
    public static final class XmlResources {
        public static final int timezone = R.xml.timezone;
    }

    /**
     * Color ids, not color values: turning them into ARGB ints needs a Context and the current
     * theme, so that happens at the point of use.
     */
    public static final class ColorResources {
        public static final int green_notification = R.color.green_notification;
        public static final int grey = R.color.grey;
    }

    /**
     * Drawable ids used for notification icons, mixing the app's own drawables with two from the
     * platform.
     */
    public static final class NotificationIcons {
        public static final int close_icon = R.drawable.close_icon;
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int ic_stat_communication_message = R.drawable.ic_stat_communication_message;
        public static final int nabu_logo_woring = R.drawable.nabu_logo_woring;
        public static final int notification_badge = R.drawable.notification_badge;
        public static final int upload = R.drawable.upload;
        /**
         * These two come from the platform's android.R rather than the app's R. They resolve
         * through the system's resources and do not depend on the app's own drawables.
         */
        public static final int stat_sys_download = android.R.drawable.stat_sys_download;
        public static final int stat_sys_download_done = android.R.drawable.stat_sys_download_done;
    }

    /**
     * The lower-case name mirrors R.string, so callers write AppResources.string.message. The
     * class is separate from StringResources and holds only message and test.
     */
    public static final class string {
        public static final int message = R.string.message;
        public static final int test = R.string.test;
    }
}
