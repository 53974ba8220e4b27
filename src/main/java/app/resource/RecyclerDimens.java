/*
 * Fixed integer constants, one per fast-scroll or item-touch-helper dimension name.
 */
package app.resource;

public abstract class RecyclerDimens {
    public static final int fastscroll_default_thickness = 2131165425;
    public static final int fastscroll_margin = 2131165426;
    public static final int fastscroll_minimum_range = 2131165427;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165439;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165440;
    public static final int item_touch_helper_swipe_escape_velocity = 2131165441;
}
