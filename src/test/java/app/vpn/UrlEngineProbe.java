package app.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import co.mellevel.lib.proxy.core.ApiProxy;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ApiServer;

/**
 * Test-side view of UrlEngine's proxy pool (it offers no listing of its own).
 */
public final class UrlEngineProbe {
    private UrlEngineProbe() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(String name) {
        try {
            Field field = UrlEngine.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static List<ApiProxy> proxies() {
        return new ArrayList<>(UrlEngineProbe.<List<ApiProxy>>field("apiProxies"));
    }

    public static ApiProxy find(String address) {
        for (ApiProxy proxy : proxies()) {
            if (address.equals(proxy.getProxy())) return proxy;
        }
        return null;
    }

    /** Waits up to millis, running the main looper, for the pool to hold the proxy at address; null if it never does. */
    public static ApiProxy awaitProxy(String address, long millis) throws InterruptedException {
        ApiProxy found = null;
        for (long end = System.currentTimeMillis() + millis; found == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            found = find(address);
        }
        return found;
    }

    /** A phone names itself and an installed app has a version name; the API headers carry both. */
    public static void deviceLikeAPhone(Context context) {
        Settings.Global.putString(context.getContentResolver(), Settings.Global.DEVICE_NAME, "Test Phone");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
    }

    /** Makes the stand-in servers the pool's only ones for the API path, once each answered a ping. */
    public static void useServers(Context context, String path, ApiServer... servers) throws InterruptedException {
        deviceLikeAPhone(context);
        List<String> urls = new ArrayList<>();
        List<ApiProxy> added = new ArrayList<>();
        for (ApiServer server : servers) {
            urls.add(server.url());
            added.add(new ApiProxy.Builder().withProxy(server.url()).withCert("ignore").withApi(path).build());
        }
        UrlEngineProbe.<List<ApiProxy>>field("apiProxies")
                .removeIf(proxy -> path.equals(proxy.getApi()) && !urls.contains(proxy.getProxy()));
        UrlEngineProbe.<Map<String, ?>>field("bestProxyMap").remove(path);
        UrlEngineProbe.<Map<String, ?>>field("normalProxyMap").remove(path);
        // An earlier test's best list would keep new servers out of the path lists until a ping round ends.
        UrlEngineProbe.<List<ApiProxy>>field("bestProxies").clear();
        // A retry forces a ping round even while an earlier test's round never ended; the changed
        // proxy set then forces the next one.
        UrlEngine.getApiProxyWithRetry(context, path, 1);
        UrlEngine.addProxyList(context, added);
        for (String url : urls) {
            long end = System.currentTimeMillis() + 5000;
            while (find(url).getPing() < 0) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no ping answer from " + url);
                Thread.sleep(20);
            }
        }
        // The ping round ends on the main looper (all answered, or its 3 s deadline).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
