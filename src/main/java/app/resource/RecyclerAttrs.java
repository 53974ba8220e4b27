/*
 * Named integer constants, one per RecyclerView attribute name; most reappear in
 * RecyclerViewStyleable.RecyclerView, e.g. fastScrollEnabled 2130968924 at index 3.
 */
package app.resource;

public abstract class RecyclerAttrs {
    public static final int fastScrollEnabled = 2130968924;
    public static final int fastScrollHorizontalThumbDrawable = 2130968925;
    public static final int fastScrollHorizontalTrackDrawable = 2130968926;
    public static final int fastScrollVerticalThumbDrawable = 2130968927;
    public static final int fastScrollVerticalTrackDrawable = 2130968928;
    public static final int layoutManager = 2130969009;
    public static final int recyclerViewStyle = 2130969187;
    public static final int reverseLayout = 2130969190;
    public static final int spanCount = 2130969237;
    public static final int stackFromEnd = 2130969247;
}
