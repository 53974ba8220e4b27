/*
 * Stand-in for libssI, the native HTTPS/API library behind co.mellevel.lib.ssl.SslNativeUtil,
 * which can't be had here. It is a Robolectric shadow, so it lives in src/test/java (the
 * robolectric annotations are test-scope) instead of stubs/, and is registered for every
 * Robolectric run in src/test/resources/robolectric.properties (shadows= and
 * instrumentedPackages=). The library is never loaded; the stand-in covers the native methods the
 * app calls, drops what the app hands it (start-up info, settings, events) and has no native API
 * channel of its own, so n1 gives no response and n3 knows no bypass IPs.
 */
package nativestandins;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "co.mellevel.lib.ssl.SslNativeUtil", isInAndroidSdk = false)
public class ShadowSslNativeUtil {

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("ssI") is left out: the library does not exist here.
    }

    @Implementation
    protected static void n0(Context context, String json) {
    }

    @Implementation
    protected static String n1(int apiId, String extraHeaders, String httpPath, String params) {
        return null;
    }

    @Implementation
    protected static void n2(String event, int type) {
    }

    @Implementation
    protected static String n3() {
        return "[]";
    }

    @Implementation protected static void n1000(long v) { }
    @Implementation protected static void n1001(long v) { }
    @Implementation protected static void n1004(boolean v) { }
    @Implementation protected static void n1005(long v) { }
    @Implementation protected static void n1007(boolean v) { }
    @Implementation protected static void n1008(boolean v) { }
    @Implementation protected static void n1009(String v) { }
    @Implementation protected static void n1010(String v) { }
    @Implementation protected static void n1011(String v) { }
    @Implementation protected static void n1012(boolean v) { }
    @Implementation protected static void n1013(boolean v) { }
}
