package app.resource4;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

/**
 * Android color resource ids, used as arguments to calls such as ContextCompat.getColor.
 */
public abstract class Colors {

    public static final int notification_action_text_color = R.color.notification_action_text_color;
    public static final int notification_bg_color = R.color.notification_bg_color;
}
