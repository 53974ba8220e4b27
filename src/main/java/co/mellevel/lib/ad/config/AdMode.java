package co.mellevel.lib.ad.config;

/**
 * Modes of an ad in a placement, the number after its name in the config.
 */
public abstract class AdMode {
    /** Shown in config order. */
    public static final int FIXED = 0;
    /** Rotates: after a show it swaps places with the next carousel ad. */
    public static final int CAROUSEL = 1;
}
