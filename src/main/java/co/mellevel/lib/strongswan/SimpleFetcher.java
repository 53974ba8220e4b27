package co.mellevel.lib.strongswan;

/**
 * Charon's HTTP fetches (CRL / OCSP), switched on while a connection is being set up or up and
 * off again afterwards. No fetch is ever given to it in this build, so both calls do nothing.
 */
public final class SimpleFetcher {

    private SimpleFetcher() {
    }

    public static void enable() {
    }

    public static void disable() {
    }
}
