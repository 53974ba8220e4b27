/*
 * Stand-in for libssI, the native HTTPS/API library behind co.mellevel.lib.ssl.SslNativeUtil,
 * which can't be had here. It is a Robolectric shadow, so it lives in src/test/java (the
 * robolectric annotations are test-scope) instead of stubs/, and is registered for every
 * Robolectric run in src/test/resources/robolectric.properties (shadows= and
 * instrumentedPackages=). The library is never loaded; the stand-in keeps what the app hands it
 * (start-up info, settings, events) and has no native API channel of its own, so n1 gives no
 * response and n3 knows no bypass IPs.
 */
package nativestandins;

import android.content.Context;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "co.mellevel.lib.ssl.SslNativeUtil", isInAndroidSdk = false)
public class ShadowSslNativeUtil {
    private static volatile String initJson;
    private static volatile boolean running;
    private static final Map<Integer, Object> settings = new ConcurrentHashMap<>();
    private static final List<String> events = new ArrayList<>();
    private static final List<String> bypassIps = new ArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("ssI") is left out: the library does not exist here.
    }

    @Implementation
    protected static void n0(Context context, String json) {
        initJson = json;
    }

    @Implementation
    protected static String n1(int apiId, String extraHeaders, String httpPath, String params) {
        return null;
    }

    @Implementation
    protected static void n2(String event, int type) {
        synchronized (events) {
            events.add(type + ":" + event);
        }
    }

    @Implementation
    protected static String n3() {
        synchronized (bypassIps) {
            return new JSONArray(bypassIps).toString();
        }
    }

    @Implementation
    protected static void n4() {
        running = true;
    }

    @Implementation
    protected static void n5() {
        running = false;
    }

    @Implementation protected static void n1000(long v) { settings.put(1000, v); }
    @Implementation protected static void n1001(long v) { settings.put(1001, v); }
    @Implementation protected static void n1002(boolean v) { settings.put(1002, v); }
    @Implementation protected static void n1003(int v) { settings.put(1003, v); }
    @Implementation protected static void n1004(boolean v) { settings.put(1004, v); }
    @Implementation protected static void n1005(long v) { settings.put(1005, v); }
    @Implementation protected static void n1006(String v) { put(1006, v); }
    @Implementation protected static void n1007(boolean v) { settings.put(1007, v); }
    @Implementation protected static void n1008(boolean v) { settings.put(1008, v); }
    @Implementation protected static void n1009(String v) { put(1009, v); }
    @Implementation protected static void n1010(String v) { put(1010, v); }
    @Implementation protected static void n1011(String v) { put(1011, v); }
    @Implementation protected static void n1012(boolean v) { settings.put(1012, v); }
    @Implementation protected static void n1013(boolean v) { settings.put(1013, v); }

    private static void put(int id, String v) {
        if (v == null) {
            settings.remove(id);
        } else {
            settings.put(id, v);
        }
    }

    /** The start-up info the app handed over through n0, or null before it did. */
    public static String getInitJson() {
        return initJson;
    }

    /** The last value the app set through n&lt;id&gt;, or null. */
    public static Object getSetting(int id) {
        return settings.get(id);
    }
}
