package app.resource3;

public abstract class ViewPager2Attrs {
    /**
     * Attribute array for ViewPager2; the index constant below refers to its single entry.
     */
    public static final int[] ViewPager2 = { 16842948 };
    /**
     * Index 0 of the ViewPager2 array above.
     */
    public static final int ViewPager2_android_orientation = 0;
}
