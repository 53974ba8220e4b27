/*
 * Declares 188 int constants, named in character-code order, whose values rise strictly down the
 * list. In that order, digits sort before capitals, capitals before the underscore, and the
 * underscore before lowercase letters. Runs of related names often take consecutive values, while
 * gaps open between others. All are compile-time constants, so code compiled against them keeps a
 * copied value until it is rebuilt.
 */
package app.network;

/**
 * Defines identifiers (also referred to as tags) that can be used as needed to uniquely identify
 * views or groups of views.
 * 
 * <p>
 * You can assign these identifiers to the "android:id" attribute of your views or menu items.
 */

public abstract class ViewIds {
    /**
     * This is the lowest value in the class, 0x7f0a0006, and the custom-action run starts at the
     * very next value.
     */
    public static final int accessibility_action_clickable_span = 0x7f0a0006;
    /**
     * The 32 custom actions take 0x7f0a0007 to 0x7f0a0026 in name order, not in numeric suffix
     * order, so the suffix cannot be added to the value of _0. For example, 0x7f0a0007 plus 2
     * gives 0x7f0a0009, which belongs to _10, while _2 is 0x7f0a0013.
     */
    public static final int accessibility_custom_action_0 = 0x7f0a0007;
    public static final int accessibility_custom_action_1 = 0x7f0a0008;
    public static final int accessibility_custom_action_10 = 0x7f0a0009;
    public static final int accessibility_custom_action_11 = 0x7f0a000a;
    public static final int accessibility_custom_action_12 = 0x7f0a000b;
    public static final int accessibility_custom_action_13 = 0x7f0a000c;
    public static final int accessibility_custom_action_14 = 0x7f0a000d;
    public static final int accessibility_custom_action_15 = 0x7f0a000e;
    public static final int accessibility_custom_action_16 = 0x7f0a000f;
    public static final int accessibility_custom_action_17 = 0x7f0a0010;
    public static final int accessibility_custom_action_18 = 0x7f0a0011;
    public static final int accessibility_custom_action_19 = 0x7f0a0012;
    /**
     * _2 follows _19 (0x7f0a0012) because, compared as text, "2" sorts after "19".
     */
    public static final int accessibility_custom_action_2 = 0x7f0a0013;
    public static final int accessibility_custom_action_20 = 0x7f0a0014;
    public static final int accessibility_custom_action_21 = 0x7f0a0015;
    public static final int accessibility_custom_action_22 = 0x7f0a0016;
    public static final int accessibility_custom_action_23 = 0x7f0a0017;
    public static final int accessibility_custom_action_24 = 0x7f0a0018;
    public static final int accessibility_custom_action_25 = 0x7f0a0019;
    public static final int accessibility_custom_action_26 = 0x7f0a001a;
    public static final int accessibility_custom_action_27 = 0x7f0a001b;
    public static final int accessibility_custom_action_28 = 0x7f0a001c;
    public static final int accessibility_custom_action_29 = 0x7f0a001d;
    public static final int accessibility_custom_action_3 = 0x7f0a001e;
    public static final int accessibility_custom_action_30 = 0x7f0a001f;
    public static final int accessibility_custom_action_31 = 0x7f0a0020;
    /**
     * _4 follows _31, 0x7f0a0020 then 0x7f0a0021, for the same textual reason.
     */
    public static final int accessibility_custom_action_4 = 0x7f0a0021;
    public static final int accessibility_custom_action_5 = 0x7f0a0022;
    public static final int accessibility_custom_action_6 = 0x7f0a0023;
    public static final int accessibility_custom_action_7 = 0x7f0a0024;
    public static final int accessibility_custom_action_8 = 0x7f0a0025;
    public static final int accessibility_custom_action_9 = 0x7f0a0026;
    /**
     * The action_ names, followed by actions and activity_chooser_view_content, run without a gap
     * from 0x7f0a0027 to 0x7f0a0039.
     */
    public static final int action_bar = 0x7f0a0027;
    public static final int action_bar_activity_content = 0x7f0a0028;
    public static final int action_bar_container = 0x7f0a0029;
    public static final int action_bar_root = 0x7f0a002a;
    public static final int action_bar_spinner = 0x7f0a002b;
    public static final int action_bar_subtitle = 0x7f0a002c;
    public static final int action_bar_title = 0x7f0a002d;
    public static final int action_container = 0x7f0a002e;
    public static final int action_context_bar = 0x7f0a002f;
    public static final int action_divider = 0x7f0a0030;
    public static final int action_image = 0x7f0a0031;
    public static final int action_menu_divider = 0x7f0a0032;
    public static final int action_menu_presenter = 0x7f0a0033;
    public static final int action_mode_bar = 0x7f0a0034;
    public static final int action_mode_bar_stub = 0x7f0a0035;
    public static final int action_mode_close_button = 0x7f0a0036;
    public static final int action_text = 0x7f0a0037;
    public static final int actions = 0x7f0a0038;
    public static final int activity_chooser_view_content = 0x7f0a0039;
    /**
     * Values jump here from 0x7f0a0039 to 0x7f0a0042, so 0x7f0a003a to 0x7f0a0041 are not assigned
     * in this class.
     */
    public static final int add = 0x7f0a0042;
    public static final int adjust_height = 0x7f0a0043;
    public static final int adjust_width = 0x7f0a0044;
    /**
     * alertTitle keeps its capital T and sits after adjust_width because l sorts after d.
     */
    public static final int alertTitle = 0x7f0a004e;
    public static final int async = 0x7f0a0054;
    public static final int auto = 0x7f0a0055;
    public static final int blocking = 0x7f0a0094;
    public static final int bottom = 0x7f0a0097;
    public static final int buttonPanel = 0x7f0a00a2;
    /**
     * checkbox and checked are adjacent, at 0x7f0a00ae and 0x7f0a00af.
     */
    public static final int checkbox = 0x7f0a00ae;
    public static final int checked = 0x7f0a00af;
    public static final int chronometer = 0x7f0a00b2;
    public static final int content = 0x7f0a00c2;
    /**
     * contentPanel comes before content_layout because the capital P sorts ahead of the
     * underscore, which gives 0x7f0a00c3 and 0x7f0a00c4.
     */
    public static final int contentPanel = 0x7f0a00c3;
    public static final int content_layout = 0x7f0a00c4;
    public static final int custom = 0x7f0a00c8;
    public static final int customPanel = 0x7f0a00c9;
    public static final int dark = 0x7f0a00cb;
    public static final int decor_content_parent = 0x7f0a00d0;
    public static final int default_activity_button = 0x7f0a00d1;
    public static final int dialog_button = 0x7f0a00d7;
    public static final int edit_query = 0x7f0a00f3;
    public static final int end = 0x7f0a00f5;
    /**
     * expand_activities_button precedes expanded_menu because the underscore sorts before e, so
     * they take 0x7f0a0110 and 0x7f0a0111.
     */
    public static final int expand_activities_button = 0x7f0a0110;
    public static final int expanded_menu = 0x7f0a0111;
    public static final int forever = 0x7f0a0124;
    public static final int fragment_container_view_tag = 0x7f0a0125;
    public static final int gone = 0x7f0a012a;
    public static final int group_divider = 0x7f0a012b;
    public static final int home = 0x7f0a0132;
    public static final int icon = 0x7f0a0139;
    /**
     * icon_frame is 0x7f0a013b, two above icon at 0x7f0a0139, so 0x7f0a013a is not assigned here.
     */
    public static final int icon_frame = 0x7f0a013b;
    public static final int icon_group = 0x7f0a013c;
    public static final int icon_only = 0x7f0a013f;
    public static final int image = 0x7f0a0143;
    public static final int info = 0x7f0a0149;
    /**
     * This is the widest gap in the class: info is 0x7f0a0149 and invisible is 0x7f0a021d, 212
     * apart, so the 211 values between them are not assigned here.
     */
    public static final int invisible = 0x7f0a021d;
    public static final int italic = 0x7f0a0221;
    public static final int item_touch_helper_previous_elevation = 0x7f0a0230;
    public static final int layout_container_multi_tool = 0x7f0a0265;
    public static final int left = 0x7f0a0275;
    public static final int light = 0x7f0a0277;
    public static final int line1 = 0x7f0a0279;
    public static final int line3 = 0x7f0a027a;
    /**
     * listMode precedes list_item because capital M sorts before the underscore, giving 0x7f0a027b
     * then 0x7f0a027c.
     */
    public static final int listMode = 0x7f0a027b;
    public static final int list_item = 0x7f0a027c;
    public static final int message = 0x7f0a028c;
    public static final int multiply = 0x7f0a0299;
    public static final int none = 0x7f0a02a8;
    public static final int normal = 0x7f0a02a9;
    public static final int notification_background = 0x7f0a02aa;
    public static final int notification_main_column = 0x7f0a02ae;
    public static final int notification_main_column_container = 0x7f0a02af;
    public static final int off = 0x7f0a02b1;
    public static final int on = 0x7f0a02b6;
    public static final int packed = 0x7f0a02ba;
    public static final int parent = 0x7f0a02be;
    public static final int parentPanel = 0x7f0a02bf;
    public static final int percent = 0x7f0a02c3;
    public static final int preferences_detail = 0x7f0a02ca;
    public static final int preferences_header = 0x7f0a02cb;
    public static final int preferences_sliding_pane_layout = 0x7f0a02cc;
    public static final int progress_circular = 0x7f0a02d0;
    public static final int progress_horizontal = 0x7f0a02d1;
    public static final int radio = 0x7f0a02d4;
    public static final int recycler_view = 0x7f0a02dc;
    public static final int right = 0x7f0a02df;
    public static final int right_icon = 0x7f0a02e0;
    public static final int right_side = 0x7f0a02e2;
    public static final int screen = 0x7f0a02ea;
    public static final int scrollIndicatorDown = 0x7f0a02ec;
    public static final int scrollIndicatorUp = 0x7f0a02ed;
    /**
     * scrollView follows the two scrollIndicator names at 0x7f0a02ee because V sorts after I.
     */
    public static final int scrollView = 0x7f0a02ee;
    /**
     * The ten search_ constants run without a gap from 0x7f0a02f0 to 0x7f0a02f9.
     */
    public static final int search_badge = 0x7f0a02f0;
    public static final int search_bar = 0x7f0a02f1;
    public static final int search_button = 0x7f0a02f2;
    public static final int search_close_btn = 0x7f0a02f3;
    public static final int search_edit_frame = 0x7f0a02f4;
    public static final int search_go_btn = 0x7f0a02f5;
    public static final int search_mag_icon = 0x7f0a02f6;
    public static final int search_plate = 0x7f0a02f7;
    public static final int search_src_text = 0x7f0a02f8;
    public static final int search_voice_btn = 0x7f0a02f9;
    public static final int seekbar = 0x7f0a02fb;
    public static final int seekbar_value = 0x7f0a02fc;
    public static final int select_dialog_listview = 0x7f0a02fd;
    public static final int shortcut = 0x7f0a0300;
    public static final int spacer = 0x7f0a0312;
    public static final int special_effects_controller_view_tag = 0x7f0a0313;
    public static final int spinner = 0x7f0a0315;
    public static final int split_action_bar = 0x7f0a031a;
    public static final int spread = 0x7f0a031f;
    public static final int spread_inside = 0x7f0a0320;
    public static final int src_atop = 0x7f0a0321;
    public static final int src_in = 0x7f0a0322;
    public static final int src_over = 0x7f0a0323;
    public static final int standard = 0x7f0a0324;
    public static final int start = 0x7f0a0325;
    public static final int submenuarrow = 0x7f0a0327;
    public static final int submit_area = 0x7f0a0328;
    public static final int switchWidget = 0x7f0a032e;
    public static final int tabMode = 0x7f0a0330;
    /**
     * The 13 tag_ constants are consecutive, 0x7f0a0333 to 0x7f0a033f, and text continues straight
     * on at 0x7f0a0340.
     */
    public static final int tag_accessibility_actions = 0x7f0a0333;
    public static final int tag_accessibility_clickable_spans = 0x7f0a0334;
    public static final int tag_accessibility_heading = 0x7f0a0335;
    public static final int tag_accessibility_pane_title = 0x7f0a0336;
    public static final int tag_on_apply_window_listener = 0x7f0a0337;
    public static final int tag_on_receive_content_listener = 0x7f0a0338;
    public static final int tag_on_receive_content_mime_types = 0x7f0a0339;
    public static final int tag_screen_reader_focusable = 0x7f0a033a;
    public static final int tag_state_description = 0x7f0a033b;
    public static final int tag_transition_group = 0x7f0a033c;
    public static final int tag_unhandled_key_event_manager = 0x7f0a033d;
    public static final int tag_unhandled_key_listeners = 0x7f0a033e;
    public static final int tag_window_insets_animation_callback = 0x7f0a033f;
    public static final int text = 0x7f0a0340;
    public static final int text2 = 0x7f0a0341;
    /**
     * textSpacerNoButtons sorts after text2 because a digit comes before a capital, and its value
     * skips 0x7f0a0342.
     */
    public static final int textSpacerNoButtons = 0x7f0a0343;
    public static final int textSpacerNoTitle = 0x7f0a0344;
    public static final int time = 0x7f0a034f;
    public static final int title = 0x7f0a0353;
    /**
     * titleDividerNoCustom precedes title_template because capital D sorts before the underscore.
     */
    public static final int titleDividerNoCustom = 0x7f0a0354;
    public static final int title_template = 0x7f0a0355;
    public static final int top = 0x7f0a035b;
    public static final int topPanel = 0x7f0a035c;
    /**
     * Another jump: topPanel is 0x7f0a035c and unchecked is 0x7f0a03ad.
     */
    public static final int unchecked = 0x7f0a03ad;
    public static final int uniform = 0x7f0a03ae;
    public static final int up = 0x7f0a03b1;
    /**
     * The four view_tree_ constants are consecutive, 0x7f0a03bf to 0x7f0a03c2.
     */
    public static final int view_tree_lifecycle_owner = 0x7f0a03bf;
    public static final int view_tree_on_back_pressed_dispatcher_owner = 0x7f0a03c0;
    public static final int view_tree_saved_state_registry_owner = 0x7f0a03c1;
    public static final int view_tree_view_model_store_owner = 0x7f0a03c2;
    public static final int visible_removing_fragment_view_tag = 0x7f0a03c7;
    public static final int wide = 0x7f0a03d1;
    public static final int wrap = 0x7f0a03d4;
    /**
     * This is the highest value here, 0x7f0a03d5, one above wrap.
     */
    public static final int wrap_content = 0x7f0a03d5;
}
