/*
 * Gathers three int constants that callers read statically; all are literals, so javac copies each
 * value into the code that reads it, and they rise in declaration order with a gap, from
 * 2131820544 to 2131820548.
 */
package app.resource2;

public abstract class RawIds {

    public final static int china_ip_list = 2131820544;

    public final static int firebase_common_keep = 2131820547;

    public final static int firebase_crashlytics_keep = 2131820548;
}
