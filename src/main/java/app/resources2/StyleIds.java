/*
 * Integer ids for notification text appearance and widget style resources, held as public static
 * int fields.
 */
package app.resources2;

public abstract class StyleIds {
    public static final int TextAppearance_Compat_Notification = 2131952022;
    public static final int TextAppearance_Compat_Notification_Info = 2131952023;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131952024;
    public static final int TextAppearance_Compat_Notification_Time = 2131952025;
    public static final int TextAppearance_Compat_Notification_Title = 2131952026;
    public static final int Widget_Compat_NotificationActionContainer = 2131952240;
    public static final int Widget_Compat_NotificationActionText = 2131952241;
    /**
     * Assigned in the static block, so unlike the other fields it is read from this class at run
     * time rather than inlined as a constant.
     */
    public static final int Widget_Support_CoordinatorLayout;

    static {
        Widget_Support_CoordinatorLayout = 2131952324;
    }
}
