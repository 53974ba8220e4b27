/*
 * Holds one integer resource id constant named androidx_startup.
 */
package app.startup;

public abstract class StartupResources {
    public static final int androidx_startup = 2131886150;
}
