package app.common;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.util.DeviceInfo;

/**
 * Region checks and status-bar helpers for full-screen pages.
 */
public class WindowUtils {

    /**
     * True when the device region (DeviceInfo.getRegion) is one of the given codes, in any case.
     */
    public static boolean isInRegionList(Context context, String... regions) {
        String region = DeviceInfo.getRegion(context);
        if (TextUtils.isEmpty(region) || regions == null) {
            return false;
        }
        for (String item : regions) {
            if (region.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Height of the system status bar in pixels, 0 when the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Lets the page draw under a transparent status bar; the page keeps a spacer of
     * getStatusBarHeight for it.
     */
    public static void setupStatusBar(Window window) {
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
