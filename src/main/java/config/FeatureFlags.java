package config;

/**
 * Global feature toggle.
 */
public abstract class FeatureFlags {

    public static boolean enabled = true;
}
