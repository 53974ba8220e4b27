/*
 * Declares int constants whose names sort in character-code order and whose values rise strictly
 * in that same order, with gaps between some groups. Each is a compile-time constant, so classes
 * compiled against it copy the value and must be rebuilt if a value changes.
 */
package app.network;

/**
 * The class is abstract and holds only static fields, so it cannot be instantiated directly and
 * each constant is read through the class name.
 */
public abstract class StringIds {
    /**
     * The abc_ group runs without gaps from 0x7f120003 to 0x7f12001d, 27 constants in all.
     */
    public static final int abc_action_bar_home_description = 0x7f120003;
    public static final int abc_action_bar_up_description = 0x7f120004;
    public static final int abc_action_menu_overflow_description = 0x7f120005;
    public static final int abc_action_mode_done = 0x7f120006;
    /**
     * abc_activity_chooser_view_see_all (0x7f120007) comes before
     * abc_activitychooserview_choose_application (0x7f120008) because the underscore sorts before
     * lowercase letters.
     */
    public static final int abc_activity_chooser_view_see_all = 0x7f120007;
    public static final int abc_activitychooserview_choose_application = 0x7f120008;
    /**
     * abc_capital_off comes before abc_capital_on because f precedes n, which gives 0x7f120009 and
     * 0x7f12000a.
     */
    public static final int abc_capital_off = 0x7f120009;
    public static final int abc_capital_on = 0x7f12000a;
    public static final int abc_menu_alt_shortcut_label = 0x7f12000b;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f12000c;
    public static final int abc_menu_delete_shortcut_label = 0x7f12000d;
    public static final int abc_menu_enter_shortcut_label = 0x7f12000e;
    public static final int abc_menu_function_shortcut_label = 0x7f12000f;
    public static final int abc_menu_meta_shortcut_label = 0x7f120010;
    public static final int abc_menu_shift_shortcut_label = 0x7f120011;
    public static final int abc_menu_space_shortcut_label = 0x7f120012;
    public static final int abc_menu_sym_shortcut_label = 0x7f120013;
    public static final int abc_prepend_shortcut_label = 0x7f120014;
    public static final int abc_search_hint = 0x7f120015;
    public static final int abc_searchview_description_clear = 0x7f120016;
    public static final int abc_searchview_description_query = 0x7f120017;
    public static final int abc_searchview_description_search = 0x7f120018;
    public static final int abc_searchview_description_submit = 0x7f120019;
    public static final int abc_searchview_description_voice = 0x7f12001a;
    public static final int abc_shareactionprovider_share_with = 0x7f12001b;
    public static final int abc_shareactionprovider_share_with_application = 0x7f12001c;
    public static final int abc_toolbar_collapse_description = 0x7f12001d;
    /**
     * Values jump here from 0x7f12001d to 0x7f120021, so 0x7f12001e to 0x7f120020 are not assigned
     * in this class.
     */
    public static final int ac_fb_email = 0x7f120021;
    public static final int ac_vip_fb_email = 0x7f120022;
    /**
     * These five run consecutively from 0x7f120039 to 0x7f12003d.
     */
    public static final int adjust_app_token = 0x7f120039;
    public static final int adjust_connect_succ_token = 0x7f12003a;
    public static final int adjust_first_purchase_token = 0x7f12003b;
    public static final int adjust_first_subscribe_token = 0x7f12003c;
    public static final int adjust_second_day_retention_token = 0x7f12003d;
    public static final int app_name = 0x7f120049;
    /**
     * The common_ group holds 18 consecutive values, 0x7f1200a5 through 0x7f1200b6.
     */
    public static final int common_google_play_services_enable_button = 0x7f1200a5;
    public static final int common_google_play_services_enable_text = 0x7f1200a6;
    public static final int common_google_play_services_enable_title = 0x7f1200a7;
    public static final int common_google_play_services_install_button = 0x7f1200a8;
    public static final int common_google_play_services_install_text = 0x7f1200a9;
    public static final int common_google_play_services_install_title = 0x7f1200aa;
    public static final int common_google_play_services_notification_channel_name = 0x7f1200ab;
    public static final int common_google_play_services_notification_ticker = 0x7f1200ac;
    public static final int common_google_play_services_unknown_issue = 0x7f1200ad;
    public static final int common_google_play_services_unsupported_text = 0x7f1200ae;
    public static final int common_google_play_services_update_button = 0x7f1200af;
    public static final int common_google_play_services_update_text = 0x7f1200b0;
    public static final int common_google_play_services_update_title = 0x7f1200b1;
    public static final int common_google_play_services_updating_text = 0x7f1200b2;
    public static final int common_google_play_services_wear_update_text = 0x7f1200b3;
    public static final int common_open_on_phone = 0x7f1200b4;
    public static final int common_signin_button_text = 0x7f1200b5;
    public static final int common_signin_button_text_long = 0x7f1200b6;
    public static final int copy = 0x7f1200c7;
    public static final int expand_button_title = 0x7f12010f;
    public static final int fcm_fallback_notification_channel_label = 0x7f120120;
    /**
     * The five key_ constants are consecutive, 0x7f12014d to 0x7f120151.
     */
    public static final int key_allow_log = 0x7f12014d;
    public static final int key_country = 0x7f12014e;
    public static final int key_push_token = 0x7f12014f;
    public static final int key_trust_user_cert = 0x7f120150;
    public static final int key_use_debug_config = 0x7f120151;
    public static final int not_set = 0x7f1201a2;
    public static final int preference_copied = 0x7f1201d7;
    public static final int rsa = 0x7f120203;
    public static final int search_menu_title = 0x7f12020f;
    public static final int status_bar_notification_info_overflow = 0x7f12023d;
    public static final int summary_collapsed_preference_list = 0x7f120242;
    /**
     * The last two are adjacent, 0x7f120285 and 0x7f120286, and they are the highest values here.
     */
    public static final int v7_preference_off = 0x7f120285;
    public static final int v7_preference_on = 0x7f120286;
}
