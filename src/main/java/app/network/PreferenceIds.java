package app.network;

/**
 * Resource identifiers.
 * <p>
 * This file defines integer constant names for XML resource files
 * in the project.
 */

public abstract class PreferenceIds {
    public static final int preferences_multi_tool = 0x7f150006;
}
