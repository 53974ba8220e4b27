/*
 * Integer ids for attribute resources, one public static int field per attribute name, covering
 * fonts, coordinator layout anchoring and insets, and status bar background.
 */
package app.resources2;

public abstract class AttrIds {
    public static final int alpha = 2130968629;
    /**
     * Declared without an initializer and set in the static block, so it is not a compile-time
     * constant. Readers load it from this class at run time instead of having the value copied in.
     */
    public static final int coordinatorLayoutStyle;
    public static final int font = 2130968934;
    public static final int fontProviderAuthority = 2130968936;
    public static final int fontProviderCerts = 2130968937;
    public static final int fontProviderFetchStrategy = 2130968938;
    public static final int fontProviderFetchTimeout = 2130968939;
    public static final int fontProviderPackage = 2130968940;
    public static final int fontProviderQuery = 2130968941;
    public static final int fontStyle = 2130968943;
    public static final int fontVariationSettings = 2130968944;
    public static final int fontWeight = 2130968945;
    public static final int keylines = 2130969004;
    public static final int layout_anchor = 2130969010;
    public static final int layout_anchorGravity = 2130969011;
    public static final int layout_behavior = 2130969012;
    public static final int layout_dodgeInsetEdges = 2130969056;
    public static final int layout_insetEdge = 2130969065;
    public static final int layout_keyline = 2130969066;
    public static final int statusBarBackground = 2130969258;
    public static final int ttcIndex = 2130969376;

    static {
        coordinatorLayoutStyle = 2130968817;
    }
}
