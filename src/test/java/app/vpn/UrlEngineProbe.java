package app.vpn;

import co.mellevel.lib.proxy.core.ApiProxy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side view of UrlEngine's proxy pool (it offers no listing of its own).
 */
public final class UrlEngineProbe {
    private UrlEngineProbe() {
    }

    @SuppressWarnings("unchecked")
    public static List<ApiProxy> proxies() {
        try {
            Field field = UrlEngine.class.getDeclaredField("apiProxies");
            field.setAccessible(true);
            return new ArrayList<>((List<ApiProxy>) field.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static ApiProxy find(String address) {
        for (ApiProxy proxy : proxies()) {
            if (address.equals(proxy.getProxy())) return proxy;
        }
        return null;
    }
}
