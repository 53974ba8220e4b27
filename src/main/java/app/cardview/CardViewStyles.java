/*
 * Four fixed int constants named for the base, default, dark and light card view styles.
 */
package app.cardview;

public abstract class CardViewStyles {

    public static final int Base_CardView = 2131951634;
    public static final int CardView = 2131951844;
    public static final int CardView_Dark = 2131951845;
    public static final int CardView_Light = 2131951846;
}
