/*
 * Declares the native entry points of the ssI library, which the static initializer loads the
 * first time the class is initialized. If that load fails, the class cannot be initialized and
 * none of these methods can be called.
 */
package co.mellevel.lib.ssl;

import android.content.Context;

public abstract class SslNativeUtil {

    static {
        System.loadLibrary("ssI");
    }

    /**
     * SslUtil.reportAppInfo passes the application context and its JSON of app, device, network
     * and certificate fields here.
     */
    protected static native void n0(Context context, String initJson);

    /**
     * SslUtil.requestApi passes an API id, extra headers, path and params, then parses the
     * returned string as HttpResponse JSON.
     */
    protected static native String n1(int intValue, String strValue1, String strValue2, String strValue3);

    /**
     * Reached only through SslUtil.sendNativeEvent, and only when ssl_config lists at least one
     * API.
     */
    protected static native void n2(String event, int type);

    /**
     * SslUtil.getProxyBypassIps parses this result as a JSON array of strings.
     */
    protected static native String n3();

    public static native void n4();

    public static native void n5();

    public static native void n1002(boolean value);

    public static native void n1004(boolean value);

    public static native void n1007(boolean value);

    public static native void n1008(boolean value);

    public static native void n1012(boolean value);

    public static native void n1013(boolean value);

    public static native void n1000(long value);

    public static native void n1001(long value);

    public static native void n1005(long value);

    public static native void n1003(int value);

    public static native void n1006(String value);

    public static native void n1009(String value);

    public static native void n1010(String value);

    public static native void n1011(String value);
}
