/*
 * Holds int identifiers in a nested StringIds holder. Among the other classes here, only
 * AppPrefs.storeUserAgent reads one: it resolves app_name with Context.getString to build the
 * user-agent prefix. Every field is a static final int set from a literal, so Java treats each as
 * a compile-time constant and copies its value into every class that uses it. Changing a value
 * here has no effect on already compiled callers until they are rebuilt.
 */
package com.tallavik.android.nabu.base;

/**
 * Final and without instance members, so it serves purely as a namespace; callers reach the ids
 * through AppResources.StringIds.NAME.
 */
public final class AppResources {

    /**
     * Static nested class, so its constants need no AppResources instance. The declaration order
     * carries no meaning: the values are neither sorted nor contiguous, and nothing here iterates
     * over them.
     */
    public static final class StringIds {
        /**
         * Each id has to match the value the resource table assigns to the same name;
         * Context.getString throws Resources.NotFoundException for an id that has no entry.
         */
        public static final int abc_action_bar_home_description = 2131230720;
        public static final int abc_action_bar_home_description_format = 2131230721;
        public static final int abc_action_bar_home_subtitle_description_format = 2131230722;
        public static final int abc_action_bar_up_description = 2131230723;
        public static final int abc_action_menu_overflow_description = 2131230724;
        public static final int abc_action_mode_done = 2131230725;
        public static final int abc_activity_chooser_view_see_all = 2131230726;
        public static final int abc_activitychooserview_choose_application = 2131230727;
        public static final int abc_search_hint = 2131230730;
        public static final int abc_searchview_description_clear = 2131230731;
        public static final int abc_searchview_description_query = 2131230732;
        public static final int abc_searchview_description_search = 2131230733;
        public static final int abc_searchview_description_submit = 2131230734;
        public static final int abc_searchview_description_voice = 2131230735;
        public static final int abc_shareactionprovider_share_with = 2131230736;
        public static final int abc_shareactionprovider_share_with_application = 2131230737;
        public static final int abc_toolbar_collapse_description = 2131230738;
        /**
         * AppPrefs.storeUserAgent places the resolved text before the '/' and the version, so
         * editing this entry's text changes every user agent stored afterwards.
         */
        public static final int app_name = 2131230890;
        public static final int auth_google_play_services_client_facebook_display_name = 2131231516;
        public static final int auth_google_play_services_client_google_display_name = 2131231517;
        /**
         * The entries from here to the updating title share one prefix and lie close together in
         * value, but none of them is read by the other classes here; they stay referable only by
         * name.
         */
        public static final int common_android_wear_notification_needs_update_text = 2131230761;
        public static final int common_android_wear_update_text = 2131230762;
        public static final int common_android_wear_update_title = 2131230763;
        public static final int common_google_play_services_api_unavailable_text = 2131230764;
        public static final int common_google_play_services_enable_button = 2131230765;
        public static final int common_google_play_services_enable_text = 2131230766;
        public static final int common_google_play_services_enable_title = 2131230767;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230768;
        public static final int common_google_play_services_install_button = 2131230769;
        public static final int common_google_play_services_install_text_phone = 2131230770;
        public static final int common_google_play_services_install_text_tablet = 2131230771;
        public static final int common_google_play_services_install_title = 2131230772;
        public static final int common_google_play_services_invalid_account_text = 2131230773;
        public static final int common_google_play_services_invalid_account_title = 2131230774;
        public static final int common_google_play_services_needs_enabling_title = 2131230775;
        public static final int common_google_play_services_network_error_text = 2131230776;
        public static final int common_google_play_services_network_error_title = 2131230777;
        public static final int common_google_play_services_notification_needs_update_title = 2131230778;
        public static final int common_google_play_services_notification_ticker = 2131230779;
        public static final int common_google_play_services_sign_in_failed_text = 2131230780;
        public static final int common_google_play_services_sign_in_failed_title = 2131230781;
        public static final int common_google_play_services_unknown_issue = 2131230782;
        public static final int common_google_play_services_unsupported_text = 2131230783;
        public static final int common_google_play_services_unsupported_title = 2131230784;
        public static final int common_google_play_services_update_button = 2131230785;
        public static final int common_google_play_services_update_text = 2131230786;
        public static final int common_google_play_services_update_title = 2131230787;
        public static final int common_google_play_services_updating_text = 2131230788;
        public static final int common_google_play_services_updating_title = 2131230789;
        public static final int common_open_on_phone = 2131230790;
        public static final int common_signin_button_text = 2131230791;
        public static final int common_signin_button_text_long = 2131230792;
        public static final int status_bar_notification_info_overflow = 2131230795;
        public static final int today = 2131231418;
    }
}
