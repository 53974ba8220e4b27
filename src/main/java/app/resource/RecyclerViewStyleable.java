/*
 * Pairs an ordered int array with index constants giving each attribute's position in it.
 */
package app.resource;

public abstract class RecyclerViewStyleable {
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    /**
     * Entries are in ascending order and every index constant must match a position:
     * RecyclerView_layoutManager = 8 selects 2130969009, the same as RecyclerAttrs.layoutManager.
     * Reordering the array would misalign every index.
     */
    public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130969009, 2130969190, 2130969237, 2130969247};
}
