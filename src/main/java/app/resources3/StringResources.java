/*
 * Holds a fixed table of named int constants in one abstract class, read as static fields by other
 * code. Most fields get their value in the declaration, so the compiler copies the number into
 * every class that reads them. A few are declared blank and get their value in the static block,
 * so readers fetch those from this class at run time, and changing one needs only this class
 * recompiled. Apart from the declarations, the only code is the static block and an empty
 * constructor.
 */
package app.resources3;

/**
 * Being abstract, the class cannot be created with new. Its fields are read without any instance,
 * and reading a blank one below first runs the static block.
 */
public abstract class StringResources
{

    /**
     * This run holds 27 consecutive values, each one above the previous, from 0x7f120003 through
     * 0x7f12001d.
     */
    public static final int abc_action_bar_home_description = 0x7f120003;
    public static final int abc_action_bar_up_description = 0x7f120004;
    public static final int abc_action_menu_overflow_description = 0x7f120005;
    public static final int abc_action_mode_done = 0x7f120006;
    public static final int abc_activity_chooser_view_see_all = 0x7f120007;
    public static final int abc_activitychooserview_choose_application = 0x7f120008;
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
     * One declaration defines many fields. Those with an initializer are compile-time constants;
     * the five without one (adjust_first_purchase_token, adjust_first_subscribe_token, cancel,
     * dialog_ok, note) are blank finals. Names run in alphabetical order and the values rise
     * strictly with them, so each blank field's later value fits the gap between its neighbours.
     * For example, adjust_first_purchase_token lies between 0x7f12003a and 0x7f12003d, and the
     * static block gives it 0x7f12003b.
     */
    public static final int
        adjust_app_token = 0x7f120039,
        adjust_connect_succ_token = 0x7f12003a,
        adjust_first_purchase_token,
        adjust_first_subscribe_token,
        adjust_second_day_retention_token = 0x7f12003d,
        app_name = 0x7f120049,
        appbar_scrolling_view_behavior = 0x7f12004c,
        auto_renewal = 0x7f120052,
        bottom_sheet_behavior = 0x7f120089,
        cancel,
        change_location = 0x7f120095,
        change_location_to_fix_the_problem = 0x7f120096,
        channel_connection_status_description = 0x7f120097,
        channel_connection_status_name = 0x7f120098,
        character_counter_content_description = 0x7f120099,
        character_counter_overflowed_content_description = 0x7f12009a,
        character_counter_pattern = 0x7f12009b,
        chip_text = 0x7f1200a1,
        clear_text_end_icon_content_description = 0x7f1200a2,
        common_google_play_services_enable_button = 0x7f1200a5,
        common_google_play_services_enable_text = 0x7f1200a6,
        common_google_play_services_enable_title = 0x7f1200a7,
        common_google_play_services_install_button = 0x7f1200a8,
        common_google_play_services_install_text = 0x7f1200a9,
        common_google_play_services_install_title = 0x7f1200aa,
        common_google_play_services_notification_channel_name = 0x7f1200ab,
        common_google_play_services_notification_ticker = 0x7f1200ac,
        common_google_play_services_unknown_issue = 0x7f1200ad,
        common_google_play_services_unsupported_text = 0x7f1200ae,
        common_google_play_services_update_button = 0x7f1200af,
        common_google_play_services_update_text = 0x7f1200b0,
        common_google_play_services_update_title = 0x7f1200b1,
        common_google_play_services_updating_text = 0x7f1200b2,
        common_google_play_services_wear_update_text = 0x7f1200b3,
        common_open_on_phone = 0x7f1200b4,
        common_signin_button_text = 0x7f1200b5,
        common_signin_button_text_long = 0x7f1200b6,
        connect = 0x7f1200b8,
        connect_to_browse_your_favorite_content = 0x7f1200bb,
        connecting_kill_msg = 0x7f1200be,
        connecting_nokill_msg = 0x7f1200bf,
        copy = 0x7f1200c7,
        dialog_cancel = 0x7f1200d6,
        dialog_ok,
        error_charge_failed = 0x7f1200e8,
        expand_button_title = 0x7f12010f,
        exposed_dropdown_menu_content_description = 0x7f120110,
        fab_transformation_scrim_behavior = 0x7f120111,
        fab_transformation_sheet_behavior = 0x7f120112,
        fcm_fallback_notification_channel_label = 0x7f120120,
        feel_speed_slow = 0x7f120125,
        google_play_console_error = 0x7f120138,
        hide_bottom_view_on_scroll_behavior = 0x7f12013e,
        icon_content_description = 0x7f120140,
        install_app = 0x7f120142,
        key_allow_log = 0x7f12014d,
        key_country = 0x7f12014e,
        key_push_token = 0x7f12014f,
        key_trust_user_cert = 0x7f120150,
        key_use_debug_config = 0x7f120151,
        lib_oauth_register_succ = 0x7f120158,
        lib_oauth_restoring = 0x7f120159,
        lib_oauth_sign_in = 0x7f12015a,
        lib_oauth_sign_out = 0x7f12015b,
        lib_oauth_sign_up = 0x7f12015c,
        lib_oauth_unbind = 0x7f12015d,
        max_traffic_notification_desc = 0x7f120162,
        max_traffic_notification_title = 0x7f120163,
        mtrl_badge_numberless_content_description = 0x7f12018b,
        mtrl_chip_close_icon_content_description = 0x7f12018c,
        mtrl_exceed_max_badge_number_suffix = 0x7f12018d,
        mtrl_picker_cancel = 0x7f12018e,
        mtrl_picker_confirm = 0x7f12018f,
        mtrl_picker_date_format = 0x7f120190,
        mtrl_picker_header_prompt = 0x7f120191,
        mtrl_picker_header_selected = 0x7f120192,
        mtrl_picker_range_header_prompt = 0x7f120193,
        mtrl_picker_range_header_selected = 0x7f120194,
        not_set = 0x7f1201a2,
        note,
        notify_connected_msg = 0x7f1201aa,
        notify_connected_msg_new = 0x7f1201ab,
        notify_connected_title = 0x7f1201ac,
        notify_connected_title_new = 0x7f1201ad,
        notify_disconnected_msg = 0x7f1201ae,
        notify_disconnected_msg_new = 0x7f1201af,
        notify_disconnected_title = 0x7f1201b0,
        notify_text_ignore = 0x7f1201b1,
        optimized_for = 0x7f1201c1,
        password_toggle_content_description = 0x7f1201c5,
        path_password_eye = 0x7f1201c6,
        path_password_eye_mask_strike_through = 0x7f1201c7,
        path_password_eye_mask_visible = 0x7f1201c8,
        path_password_strike_through = 0x7f1201c9,
        preference_copied = 0x7f1201d7,
        reconnect = 0x7f1201f6,
        retry = 0x7f1201fb,
        rsa = 0x7f120203,
        search_menu_title = 0x7f12020f,
        session_ipv4string = 0x7f12021c,
        session_ipv6string = 0x7f12021d,
        state_auth = 0x7f120234,
        state_connected = 0x7f120235,
        state_connecting = 0x7f120236,
        state_disconnected = 0x7f120237,
        state_get_config = 0x7f120238,
        state_kill_switch_connecting = 0x7f120239,
        state_kill_switch_notification_title = 0x7f12023a,
        state_starting = 0x7f12023b,
        state_wait = 0x7f12023c,
        status_bar_notification_info_overflow = 0x7f12023d,
        summary_collapsed_preference_list = 0x7f120242,
        tap_install_tip = 0x7f120248,
        text_1_month = 0x7f12024f,
        text_1_year = 0x7f120250,
        text_6_month = 0x7f120251,
        text_days_vip_trial = 0x7f120252,
        text_month_price = 0x7f120255,
        text_try_free = 0x7f120256,
        text_try_price = 0x7f120257,
        text_year_price = 0x7f120258,
        transform_error_title = 0x7f12026d,
        transform_feedback = 0x7f12026e,
        transform_retry = 0x7f12026f,
        transform_vip_msg = 0x7f120270,
        transform_vip_title = 0x7f120271,
        turbo_vpn_disconnected = 0x7f120273,
        v7_preference_off = 0x7f120285,
        v7_preference_on = 0x7f120286,
        vip_add_account = 0x7f12028b,
        vip_days_remain = 0x7f12028c,
        vip_faq_title = 0x7f12028d,
        vip_google_play_service_unavailable = 0x7f12028e,
        vip_guide_anonymity = 0x7f12028f,
        vip_guide_commitment = 0x7f120290,
        vip_guide_streaming = 0x7f120291,
        vip_guide_trial = 0x7f120292,
        vip_guide_unblocking = 0x7f120293,
        vip_monthly_price_suffix = 0x7f120294,
        vip_off_upper = 0x7f120295,
        vip_on_upper = 0x7f120296,
        vip_saved_percent = 0x7f120297,
        vip_server_try_free = 0x7f120299,
        vip_status_faster = 0x7f12029a,
        vip_status_privilege1 = 0x7f12029b,
        vip_status_privilege2 = 0x7f12029c,
        vip_status_servers = 0x7f12029d,
        vip_text_expire_day = 0x7f12029e,
        vip_text_renew_day = 0x7f12029f,
        vip_title = 0x7f1202a0,
        vip_welcome_enjoy = 0x7f1202a1,
        vip_welcome_text2 = 0x7f1202a2,
        vip_welcome_text_days = 0x7f1202a3,
        vip_welcome_title = 0x7f1202a4;

    /**
     * Both fields here are blank finals. The static block must assign each exactly once before it
     * ends, or the class does not compile.
     */
    public static final int
        tips_huawei_not_ready,
        tips_service_not_ready;

    /**
     * Code that reads txt_policy_block or txt_restricted_block cannot use it as a switch case
     * label, because only constant expressions are allowed there. The fields initialized inline
     * can be used that way.
     */
    public static final int
        txt_policy_block,
        txt_restricted_block;

    /**
     * A single declaration may mix blank and initialized fields. upgrade is filled in by the
     * static block, while ac_fb_email and ac_vip_fb_email are constants here, with values below
     * any in the group at 156.
     */
    public static final int
        upgrade,
        ac_fb_email = 0x7f120021,
        ac_vip_fb_email = 0x7f120022;

    // Assigned here rather than inline, so these are not compile-time constants
    static {
        // The block runs once, when the class is first initialized, for example on the first read
        // of any blank field here. Reading only inline constants does not trigger it, since those
        // values were already copied into the reading class.
        adjust_first_purchase_token = 0x7f12003b;
        adjust_first_subscribe_token = 0x7f12003c;
        // cancel receives 0x7f120093, which falls between bottom_sheet_behavior (0x7f120089) and
        // change_location (0x7f120095) in the rising sequence of the group at 156.
        cancel = 0x7f120093;
        dialog_ok = 0x7f1200d7;
        note = 0x7f1201a3;
        // tips_huawei_not_ready and tips_service_not_ready take 0x7f12025b and 0x7f120263, inside
        // the gap between text_year_price (0x7f120258) and transform_error_title (0x7f12026d).
        // This keeps them apart from every value assigned in a declaration.
        tips_huawei_not_ready = 0x7f12025b;
        tips_service_not_ready = 0x7f120263;
        // txt_policy_block (0x7f120275) and txt_restricted_block (0x7f120277) sit between
        // turbo_vpn_disconnected (0x7f120273) and v7_preference_off (0x7f120285), and upgrade
        // (0x7f120280) falls in the same gap. As a result, no two fields in the class share a
        // value.
        txt_policy_block = 0x7f120275;
        txt_restricted_block = 0x7f120277;
        upgrade = 0x7f120280;
    }

    /**
     * The constructor does nothing. Since the class is abstract, it runs only as the superclass
     * step when a subclass instance is constructed.
     */
    public StringResources()
    {
    }
}
