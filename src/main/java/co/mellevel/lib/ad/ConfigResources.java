/*
 * Holds fixed integer constants under resource-like names. All but one are initialised inline.
 * ad_is_right_to_left is assigned in a static initializer, so it is not a compile-time constant
 * and is not inlined into callers.
 */
package co.mellevel.lib.ad;

public abstract class ConfigResources {

    public static final int ad_is_right_to_left;
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_config_actionMenuItemAllCaps = 2131034113;
    public static final int config_materialPreferenceIconSpaceReserved = 2131034117;
    public static final int enable_system_alarm_service_default = 2131034118;
    public static final int enable_system_foreground_service_default = 2131034119;
    public static final int enable_system_job_service_default = 2131034120;
    public static final int mtrl_btn_textappearance_all_caps = 2131034122;
    public static final int workmanager_test_configuration = 2131034123;

    static {
        ad_is_right_to_left = 2131034114;
    }
}
