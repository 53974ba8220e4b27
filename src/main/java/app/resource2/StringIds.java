/*
 * Declares a flat table of public static final int constants, one per name, which callers read
 * statically without ever creating an instance of the abstract class. Every initializer is a
 * literal, so each field is a compile-time constant that javac copies into the classes that read
 * it; after a value changes, those classes must be recompiled or they keep the old number. The
 * fields carry no mutable state and need no call order. Names run in ASCII order and values rise
 * strictly with them, from 2131886083 to 2131886760, with gaps between some neighbours, so no
 * value can be derived from another by a fixed offset.
 */
package app.resource2;

/**
 * Every value here is above every value in RawIds (2131886083 against at most 2131820548), so the
 * two tables never share a number, yet both are plain int, so the compiler will not catch a
 * constant from one passed where the other is expected.
 */
public abstract class StringIds {

    /**
     * From here through abc_toolbar_collapse_description, 27 constants take every value from
     * 2131886083 to 2131886109 with no gap, the longest unbroken run in the table.
     */
    public final static int abc_action_bar_home_description = 2131886083;

    public final static int abc_action_bar_up_description = 2131886084;

    public final static int abc_action_menu_overflow_description = 2131886085;

    public final static int abc_action_mode_done = 2131886086;

    public final static int abc_activity_chooser_view_see_all = 2131886087;

    public final static int abc_activitychooserview_choose_application = 2131886088;

    public final static int abc_capital_off = 2131886089;

    public final static int abc_capital_on = 2131886090;

    public final static int abc_menu_alt_shortcut_label = 2131886091;

    public final static int abc_menu_ctrl_shortcut_label = 2131886092;

    public final static int abc_menu_delete_shortcut_label = 2131886093;

    public final static int abc_menu_enter_shortcut_label = 2131886094;

    public final static int abc_menu_function_shortcut_label = 2131886095;

    public final static int abc_menu_meta_shortcut_label = 2131886096;

    public final static int abc_menu_shift_shortcut_label = 2131886097;

    public final static int abc_menu_space_shortcut_label = 2131886098;

    public final static int abc_menu_sym_shortcut_label = 2131886099;

    public final static int abc_prepend_shortcut_label = 2131886100;

    public final static int abc_search_hint = 2131886101;

    public final static int abc_searchview_description_clear = 2131886102;

    public final static int abc_searchview_description_query = 2131886103;

    public final static int abc_searchview_description_search = 2131886104;

    public final static int abc_searchview_description_submit = 2131886105;

    public final static int abc_searchview_description_voice = 2131886106;

    public final static int abc_shareactionprovider_share_with = 2131886107;

    public final static int abc_shareactionprovider_share_with_application = 2131886108;

    public final static int abc_toolbar_collapse_description = 2131886109;

    /**
     * about (2131886110) extends the opening run by one, but about_title (2131886111) to
     * ac_fb_email (2131886113) skips a number, the first gap in the table.
     */
    public final static int about = 2131886110;

    public final static int about_title = 2131886111;

    public final static int ac_fb_email = 2131886113;

    public final static int ac_vip_fb_email = 2131886114;

    public final static int acl_rule_online_config = 2131886116;

    public final static int acl_rule_templates_domain = 2131886117;

    public final static int acl_rule_templates_generic = 2131886118;

    public final static int action_add_rule = 2131886119;

    public final static int action_apply_all = 2131886120;

    public final static int action_export = 2131886121;

    public final static int action_export_err = 2131886122;

    public final static int action_export_file = 2131886123;

    public final static int action_export_more = 2131886124;

    public final static int action_export_msg = 2131886125;

    public final static int action_import = 2131886126;

    public final static int action_import_err = 2131886127;

    public final static int action_import_file = 2131886128;

    public final static int action_import_msg = 2131886129;

    public final static int action_replace_file = 2131886130;

    public final static int add_profile = 2131886132;

    public final static int add_profile_dialog = 2131886133;

    public final static int add_profile_methods_manual_settings = 2131886134;

    public final static int add_profile_methods_scan_qr_code = 2131886135;

    public final static int add_profile_scanner_permission_required = 2131886136;

    /**
     * The five adjust_ constants are consecutive, 2131886137 to 2131886141, and androidx_startup
     * after them jumps 9 to 2131886150.
     */
    public final static int adjust_app_token = 2131886137;

    public final static int adjust_connect_succ_token = 2131886138;

    public final static int adjust_first_purchase_token = 2131886139;

    public final static int adjust_first_subscribe_token = 2131886140;

    public final static int adjust_second_day_retention_token = 2131886141;

    public final static int androidx_startup = 2131886150;

    public final static int app_lable_name = 2131886152;

    /**
     * ASCII order puts app_name (2131886153) before appbar_scrolling_view_behavior (2131886156),
     * because the underscore sorts before the letter b.
     */
    public final static int app_name = 2131886153;

    public final static int appbar_scrolling_view_behavior = 2131886156;

    public final static int auto_connect = 2131886159;

    public final static int auto_connect_summary = 2131886160;

    public final static int auto_connect_summary_v24 = 2131886161;

    /**
     * bottom_sheet_behavior at 2131886217 lies 56 above auto_connect_summary_v24 at 2131886161,
     * the widest gap between neighbours in the table.
     */
    public final static int bottom_sheet_behavior = 2131886217;

    public final static int bypass_apps = 2131886218;

    public final static int bypass_apps_summary = 2131886219;

    public final static int change_location = 2131886229;

    public final static int change_location_to_fix_the_problem = 2131886230;

    public final static int channel_connection_status_description = 2131886231;

    public final static int channel_connection_status_name = 2131886232;

    public final static int character_counter_content_description = 2131886233;

    public final static int character_counter_overflowed_content_description = 2131886234;

    public final static int character_counter_pattern = 2131886235;

    public final static int chip_text = 2131886241;

    public final static int clear_text_end_icon_content_description = 2131886242;

    public final static int cleartext_http_warning = 2131886243;

    /**
     * The common_ constants from here through common_signin_button_text_long are 18 consecutive
     * values, 2131886245 to 2131886262, with their suffixes also in ASCII order, so update_title
     * precedes updating_text since the underscore sorts before i.
     */
    public final static int common_google_play_services_enable_button = 2131886245;

    public final static int common_google_play_services_enable_text = 2131886246;

    public final static int common_google_play_services_enable_title = 2131886247;

    public final static int common_google_play_services_install_button = 2131886248;

    public final static int common_google_play_services_install_text = 2131886249;

    public final static int common_google_play_services_install_title = 2131886250;

    public final static int common_google_play_services_notification_channel_name = 2131886251;

    public final static int common_google_play_services_notification_ticker = 2131886252;

    public final static int common_google_play_services_unknown_issue = 2131886253;

    public final static int common_google_play_services_unsupported_text = 2131886254;

    public final static int common_google_play_services_update_button = 2131886255;

    public final static int common_google_play_services_update_text = 2131886256;

    public final static int common_google_play_services_update_title = 2131886257;

    public final static int common_google_play_services_updating_text = 2131886258;

    public final static int common_google_play_services_wear_update_text = 2131886259;

    public final static int common_open_on_phone = 2131886260;

    public final static int common_signin_button_text = 2131886261;

    public final static int common_signin_button_text_long = 2131886262;

    public final static int connect = 2131886264;

    public final static int connect_to_browse_your_favorite_content = 2131886267;

    /**
     * connecting (2131886269) through connection_test_testing (2131886277) form a run of nine;
     * connect_ sorts before connecting because the underscore sorts before i.
     */
    public final static int connecting = 2131886269;

    public final static int connecting_kill_msg = 2131886270;

    public final static int connecting_nokill_msg = 2131886271;

    public final static int connection_test_available = 2131886272;

    public final static int connection_test_error = 2131886273;

    public final static int connection_test_error_status_code = 2131886274;

    public final static int connection_test_fail = 2131886275;

    public final static int connection_test_pending = 2131886276;

    public final static int connection_test_testing = 2131886277;

    public final static int copy = 2131886279;

    public final static int custom_rules = 2131886282;

    public final static int delete = 2131886288;

    public final static int delete_confirm_prompt = 2131886289;

    public final static int direct_boot_aware = 2131886296;

    public final static int direct_boot_aware_summary = 2131886297;

    public final static int edit = 2131886305;

    public final static int edit_rule = 2131886306;

    public final static int enc_method = 2131886310;

    /**
     * expand_button_title at 2131886351 lies 41 above enc_method at 2131886310, the second widest
     * gap.
     */
    public final static int expand_button_title = 2131886351;

    public final static int exposed_dropdown_menu_content_description = 2131886352;

    public final static int fab_transformation_scrim_behavior = 2131886353;

    public final static int fab_transformation_sheet_behavior = 2131886354;

    public final static int faq = 2131886365;

    public final static int faq_url = 2131886366;

    public final static int fcm_fallback_notification_channel_label = 2131886368;

    public final static int feel_speed_slow = 2131886373;

    public final static int forward_success = 2131886379;

    public final static int hide_bottom_view_on_scroll_behavior = 2131886398;

    public final static int icon_content_description = 2131886400;

    public final static int invalid_server = 2131886407;

    public final static int ipv6 = 2131886409;

    public final static int ipv6_summary = 2131886410;

    /**
     * The five key_ constants are consecutive, 2131886413 to 2131886417, and the six lib_oauth_
     * constants after them run unbroken from 2131886424 to 2131886429.
     */
    public final static int key_allow_log = 2131886413;

    public final static int key_country = 2131886414;

    public final static int key_push_token = 2131886415;

    public final static int key_trust_user_cert = 2131886416;

    public final static int key_use_debug_config = 2131886417;

    public final static int lib_oauth_register_succ = 2131886424;

    public final static int lib_oauth_restoring = 2131886425;

    public final static int lib_oauth_sign_in = 2131886426;

    public final static int lib_oauth_sign_out = 2131886427;

    public final static int lib_oauth_sign_up = 2131886428;

    public final static int lib_oauth_unbind = 2131886429;

    public final static int max_traffic_notification_desc = 2131886434;

    public final static int max_traffic_notification_title = 2131886435;

    public final static int metered = 2131886438;

    public final static int metered_summary = 2131886439;

    /**
     * The mtrl_ constants give ten consecutive values, 2131886475 to 2131886484, beginning 36
     * above metered_summary at 2131886439.
     */
    public final static int mtrl_badge_numberless_content_description = 2131886475;

    public final static int mtrl_chip_close_icon_content_description = 2131886476;

    public final static int mtrl_exceed_max_badge_number_suffix = 2131886477;

    public final static int mtrl_picker_cancel = 2131886478;

    public final static int mtrl_picker_confirm = 2131886479;

    public final static int mtrl_picker_date_format = 2131886480;

    public final static int mtrl_picker_header_prompt = 2131886481;

    public final static int mtrl_picker_header_selected = 2131886482;

    public final static int mtrl_picker_range_header_prompt = 2131886483;

    public final static int mtrl_picker_range_header_selected = 2131886484;

    /**
     * not_connected (2131886496) and not_set (2131886498) sort ahead of every notify_ name because
     * the underscore after not sorts before i.
     */
    public final static int not_connected = 2131886496;

    public final static int not_set = 2131886498;

    /**
     * From here through off, nine values run unbroken from 2131886506 to 2131886514, and each _new
     * constant sits exactly one above the name it extends, as notify_connected_msg 2131886506 and
     * notify_connected_msg_new 2131886507.
     */
    public final static int notify_connected_msg = 2131886506;

    public final static int notify_connected_msg_new = 2131886507;

    public final static int notify_connected_title = 2131886508;

    public final static int notify_connected_title_new = 2131886509;

    public final static int notify_disconnected_msg = 2131886510;

    public final static int notify_disconnected_msg_new = 2131886511;

    public final static int notify_disconnected_title = 2131886512;

    public final static int notify_text_ignore = 2131886513;

    public final static int off = 2131886514;

    /**
     * on at 2131886526 lies 12 above off at 2131886514, so the pair is not adjacent despite
     * sorting close together.
     */
    public final static int on = 2131886526;

    public final static int optimized_for = 2131886529;

    public final static int password_toggle_content_description = 2131886533;

    public final static int path_password_eye = 2131886534;

    public final static int path_password_eye_mask_strike_through = 2131886535;

    public final static int path_password_eye_mask_visible = 2131886536;

    public final static int path_password_strike_through = 2131886537;

    /**
     * The five plugin constants and the three port_ constants after them form a run of eight,
     * 2131886542 to 2131886549.
     */
    public final static int plugin = 2131886542;

    public final static int plugin_configure = 2131886543;

    public final static int plugin_disabled = 2131886544;

    public final static int plugin_unknown = 2131886545;

    public final static int plugin_untrusted = 2131886546;

    public final static int port_local_dns = 2131886547;

    public final static int port_proxy = 2131886548;

    public final static int port_transproxy = 2131886549;

    public final static int preference_copied = 2131886551;

    /**
     * profile_config through profiles are seven consecutive values, 2131886559 to 2131886565;
     * profile_plugin precedes profiles since the underscore sorts before s.
     */
    public final static int profile_config = 2131886559;

    public final static int profile_default = 2131886560;

    public final static int profile_empty = 2131886561;

    public final static int profile_invalid_input = 2131886562;

    public final static int profile_name = 2131886563;

    public final static int profile_plugin = 2131886564;

    public final static int profiles = 2131886565;

    public final static int proxied_apps = 2131886568;

    public final static int proxied_apps_mode = 2131886569;

    public final static int proxied_apps_summary = 2131886570;

    public final static int proxy = 2131886571;

    public final static int proxy_empty = 2131886572;

    public final static int quick_toggle = 2131886576;

    public final static int reboot_required = 2131886580;

    public final static int reconnect = 2131886582;

    public final static int remote_dns = 2131886585;

    public final static int remote_port = 2131886586;

    /**
     * route_entry_all through rsa run unbroken from 2131886588 to 2131886595, with route_list at
     * 2131886594 after every route_entry_ name.
     */
    public final static int route_entry_all = 2131886588;

    public final static int route_entry_bypass_chn = 2131886589;

    public final static int route_entry_bypass_lan = 2131886590;

    public final static int route_entry_bypass_lan_chn = 2131886591;

    public final static int route_entry_chinalist = 2131886592;

    public final static int route_entry_gfwlist = 2131886593;

    public final static int route_list = 2131886594;

    public final static int rsa = 2131886595;

    public final static int search_menu_title = 2131886607;

    public final static int send_email = 2131886608;

    /**
     * service_failed through session_ipv6string form a run of ten, 2131886612 to 2131886621.
     */
    public final static int service_failed = 2131886612;

    public final static int service_mode = 2131886613;

    public final static int service_mode_proxy = 2131886614;

    public final static int service_mode_transproxy = 2131886615;

    public final static int service_mode_vpn = 2131886616;

    public final static int service_proxy = 2131886617;

    public final static int service_transproxy = 2131886618;

    public final static int service_vpn = 2131886619;

    public final static int session_ipv4string = 2131886620;

    public final static int session_ipv6string = 2131886621;

    public final static int settings = 2131886628;

    public final static int share = 2131886630;

    public final static int share_over_lan = 2131886631;

    public final static int share_qr_nfc = 2131886632;

    public final static int sitekey = 2131886633;

    public final static int speed = 2131886636;

    public final static int start_service = 2131886640;

    public final static int start_service_default = 2131886641;

    /**
     * stat_summary (2131886643) through stopping (2131886656) form a run of 14; stat_summary comes
     * before every state_ name because the underscore sorts before e.
     */
    public final static int stat_summary = 2131886643;

    public final static int state_auth = 2131886644;

    public final static int state_connected = 2131886645;

    public final static int state_connecting = 2131886646;

    public final static int state_disconnected = 2131886647;

    public final static int state_get_config = 2131886648;

    public final static int state_kill_switch_connecting = 2131886649;

    public final static int state_kill_switch_notification_title = 2131886650;

    public final static int state_starting = 2131886651;

    public final static int state_wait = 2131886652;

    public final static int status_bar_notification_info_overflow = 2131886653;

    public final static int stop = 2131886654;

    public final static int stop_service = 2131886655;

    public final static int stopping = 2131886656;

    public final static int summary_collapsed_preference_list = 2131886658;

    public final static int tcp_fastopen_failure = 2131886667;

    public final static int tcp_fastopen_summary = 2131886668;

    public final static int tcp_fastopen_summary_unsupported = 2131886669;

    /**
     * toggle_service_state at 2131886698 lies 29 above tcp_fastopen_summary_unsupported at
     * 2131886669.
     */
    public final static int toggle_service_state = 2131886698;

    public final static int traffic = 2131886700;

    public final static int turbo_vpn_disconnected = 2131886707;

    /**
     * txt_policy_block (2131886709) and txt_restricted_block (2131886711) differ by two, and the
     * four constants from txt_restricted_block to undo run unbroken to 2131886715.
     */
    public final static int txt_policy_block = 2131886709;

    public final static int txt_restricted_block = 2131886711;

    public final static int udp_dns = 2131886712;

    public final static int udp_dns_summary = 2131886713;

    public final static int udp_fallback = 2131886714;

    public final static int undo = 2131886715;

    public final static int v7_preference_off = 2131886725;

    public final static int v7_preference_on = 2131886726;

    /**
     * vpn_connected at 2131886757 lies 31 above v7_preference_on at 2131886726, and
     * vpn_permission_denied at 2131886760 is the highest value in the table.
     */
    public final static int vpn_connected = 2131886757;

    public final static int vpn_error = 2131886759;

    public final static int vpn_permission_denied = 2131886760;
}
