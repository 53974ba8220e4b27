/*
 * Four fixed int constants named for card view background and shadow colours, with no behavior.
 */
package app.cardview;

public abstract class CardViewColors {

    public static final int cardview_dark_background = 2131099697;
    public static final int cardview_light_background = 2131099698;
    public static final int cardview_shadow_end_color = 2131099699;
    public static final int cardview_shadow_start_color = 2131099700;
}
