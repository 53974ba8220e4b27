/*
 * Holds named int constants in a class that has only static members. The first group is
 * initialized at declaration with literal values, which makes those fields compile-time constants.
 * The second group is declared blank and assigned in a static initializer, so callers read those
 * values from this class at run time.
 */
package app.resource4;

/**
 * Being abstract keeps the class from being instantiated directly; all its members are static.
 */
public abstract class Strings {

    /**
     * Each initializer is a constant expression, so javac copies these values into every class
     * that reads them, and changing one requires recompiling those readers too. Values rise with
     * the list through v7_preference_on, and the last five entries, from copy on, restart at lower
     * values.
     */
    public static final int
            abc_action_bar_home_description = 2131886083,
            abc_action_bar_up_description = 2131886084,
            abc_action_menu_overflow_description = 2131886085,
            abc_action_mode_done = 2131886086,
            abc_activity_chooser_view_see_all = 2131886087,
            abc_activitychooserview_choose_application = 2131886088,
            abc_capital_off = 2131886089,
            abc_capital_on = 2131886090,
            abc_menu_alt_shortcut_label = 2131886091,
            abc_menu_ctrl_shortcut_label = 2131886092,
            abc_menu_delete_shortcut_label = 2131886093,
            abc_menu_enter_shortcut_label = 2131886094,
            abc_menu_function_shortcut_label = 2131886095,
            abc_menu_meta_shortcut_label = 2131886096,
            abc_menu_shift_shortcut_label = 2131886097,
            abc_menu_space_shortcut_label = 2131886098,
            abc_menu_sym_shortcut_label = 2131886099,
            abc_prepend_shortcut_label = 2131886100,
            abc_search_hint = 2131886101,
            abc_searchview_description_clear = 2131886102,
            abc_searchview_description_query = 2131886103,
            abc_searchview_description_search = 2131886104,
            abc_searchview_description_submit = 2131886105,
            abc_searchview_description_voice = 2131886106,
            abc_shareactionprovider_share_with = 2131886107,
            abc_shareactionprovider_share_with_application = 2131886108,
            abc_toolbar_collapse_description = 2131886109,
            ac_fb_email = 2131886113,
            ac_vip_fb_email = 2131886114,
            adjust_app_token = 2131886137,
            adjust_connect_succ_token = 2131886138,
            adjust_first_purchase_token = 2131886139,
            adjust_first_subscribe_token = 2131886140,
            adjust_second_day_retention_token = 2131886141,
            common_google_play_services_enable_button = 2131886245,
            common_google_play_services_enable_text = 2131886246,
            common_google_play_services_enable_title = 2131886247,
            common_google_play_services_install_button = 2131886248,
            common_google_play_services_install_text = 2131886249,
            common_google_play_services_install_title = 2131886250,
            common_google_play_services_notification_channel_name = 2131886251,
            common_google_play_services_notification_ticker = 2131886252,
            common_google_play_services_unknown_issue = 2131886253,
            common_google_play_services_unsupported_text = 2131886254,
            common_google_play_services_update_button = 2131886255,
            common_google_play_services_update_text = 2131886256,
            common_google_play_services_update_title = 2131886257,
            common_google_play_services_updating_text = 2131886258,
            common_google_play_services_wear_update_text = 2131886259,
            common_open_on_phone = 2131886260,
            common_signin_button_text = 2131886261,
            common_signin_button_text_long = 2131886262,
            key_allow_log = 2131886413,
            key_country = 2131886414,
            key_push_token = 2131886415,
            key_trust_user_cert = 2131886416,
            key_use_debug_config = 2131886417,
            lib_oauth_register_succ = 2131886424,
            lib_oauth_restoring = 2131886425,
            lib_oauth_sign_in = 2131886426,
            lib_oauth_sign_out = 2131886427,
            lib_oauth_sign_up = 2131886428,
            lib_oauth_unbind = 2131886429,
            max_traffic_notification_desc = 2131886434,
            max_traffic_notification_title = 2131886435,
            not_set = 2131886498,
            notify_connected_title_new = 2131886509,
            rsa = 2131886595,
            search_menu_title = 2131886607,
            session_ipv4string = 2131886620,
            session_ipv6string = 2131886621,
            state_auth = 2131886644,
            state_connected = 2131886645,
            state_get_config = 2131886648,
            state_kill_switch_connecting = 2131886649,
            state_wait = 2131886652,
            status_bar_notification_info_overflow = 2131886653,
            summary_collapsed_preference_list = 2131886658,
            txt_policy_block = 2131886709,
            txt_restricted_block = 2131886711,
            v7_preference_off = 2131886725,
            v7_preference_on = 2131886726,
            copy = 2131886279,
            expand_button_title = 2131886351,
            fcm_fallback_notification_channel_label = 2131886368,
            notify_disconnected_msg = 2131886510,
            preference_copied = 2131886551;

    /**
     * These are blank finals, not constant variables. Their values are never inlined into callers,
     * and reading one triggers initialization of this class.
     */
    public static final int app_name;
    public static final int change_location;
    public static final int change_location_to_fix_the_problem;
    public static final int connect;
    public static final int connecting_kill_msg;
    public static final int connect_to_browse_your_favorite_content;
    public static final int channel_connection_status_description;
    public static final int channel_connection_status_name;
    public static final int connecting_nokill_msg;
    public static final int feel_speed_slow;
    public static final int notify_connected_msg_new;
    public static final int notify_disconnected_msg_new;
    public static final int notify_connected_msg;
    public static final int notify_connected_title;
    public static final int notify_disconnected_title;
    public static final int reconnect;
    public static final int notify_text_ignore;
    public static final int optimized_for;
    public static final int state_disconnected;
    public static final int state_starting;
    public static final int state_connecting;
    public static final int state_kill_switch_notification_title;
    public static final int turbo_vpn_disconnected;

    static {
        app_name = 2131886153;
        change_location = 2131886229;
        change_location_to_fix_the_problem = 2131886230;
        channel_connection_status_description = 2131886231;
        channel_connection_status_name = 2131886232;
        connect = 2131886264;
        connect_to_browse_your_favorite_content = 2131886267;
        connecting_kill_msg = 2131886270;
        connecting_nokill_msg = 2131886271;
        feel_speed_slow = 2131886373;
        notify_connected_msg_new = 2131886507;
        notify_connected_msg = 2131886506;
        notify_connected_title = 2131886508;
        notify_disconnected_msg_new = 2131886511;
        notify_disconnected_title = 2131886512;
        notify_text_ignore = 2131886513;
        optimized_for = 2131886529;
        reconnect = 2131886582;
        state_connecting = 2131886646;
        state_disconnected = 2131886647;
        state_kill_switch_notification_title = 2131886650;
        state_starting = 2131886651;
        turbo_vpn_disconnected = 2131886707;
    }
}
