package app.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import app.vpn.CryptoUtils;
import app.vpn.UrlEngine;

import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.proxy.core.ApiProxy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Loopback stand-in of the API server for the order-verification and account-status paths. It
 * answers from the request: an order is verified only for a purchase token the test registered as
 * paid (else code 3, invalid purchase), and the status names a VIP only for a user id the test
 * registered as VIP. The app reaches it through UrlEngine's proxy pool.
 */
public final class StandInApiServer extends Dispatcher {
    public static final String VERIFY_PATH = "/mms/order/v2/verify";
    public static final String STATUS_PATH = "/mms/account/v2/status";

    private Context context;
    private final MockWebServer server = new MockWebServer();
    private final Set<String> paidTokens = new CopyOnWriteArraySet<>();
    private final Set<Long> vipUsers = new CopyOnWriteArraySet<>();
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

    private static StandInApiServer instance;

    private StandInApiServer() throws Exception {
        server.setDispatcher(this);
        server.start();
    }

    /**
     * The one server of this test process, emptied of earlier tests' orders and VIPs and placed in
     * UrlEngine's pool as the only server of its paths. It keeps running, so pool entries that
     * outlive a test still reach it.
     */
    public static synchronized StandInApiServer start(Context context) throws Exception {
        if (instance == null) {
            instance = new StandInApiServer();
        }
        instance.reset(context);
        return instance;
    }

    private void reset(Context testContext) throws Exception {
        context = testContext;
        paidTokens.clear();
        vipUsers.clear();
        calls.clear();
        // A device has a name and an installed app a version name; the API headers carry both.
        Settings.Global.putString(testContext.getContentResolver(), Settings.Global.DEVICE_NAME, "Test Phone");
        shadowOf(testContext.getPackageManager()).getInternalMutablePackageInfo(testContext.getPackageName()).versionName = "1.0";
        proxies().removeIf(proxy -> (VERIFY_PATH.equals(proxy.getApi()) || STATUS_PATH.equals(proxy.getApi()))
                && !url().equals(proxy.getProxy()));
        for (String map : new String[]{"bestProxyMap", "normalProxyMap"}) {
            Map<String, ?> byPath = engineField(map);
            byPath.remove(VERIFY_PATH);
            byPath.remove(STATUS_PATH);
        }
        List<ApiProxy> proxies = new ArrayList<>();
        for (String path : new String[]{VERIFY_PATH, STATUS_PATH}) {
            proxies.add(new ApiProxy.Builder().withProxy(url()).withCert("ignore").withApi(path).build());
        }
        UrlEngine.addProxyList(testContext, proxies);
        long end = System.currentTimeMillis() + 5000;
        while (pingOf(url()) < 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no ping answer from " + url());
            Thread.sleep(20);
        }
    }

    public void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    public void markVip(long userId) {
        vipUsers.add(userId);
    }

    public int calls(String path) {
        AtomicInteger count = calls.get(path);
        return count == null ? 0 : count.get();
    }

    // UrlEngine's proxy pool and its lists by path (it offers no listing of its own).
    @SuppressWarnings("unchecked")
    private static <T> T engineField(String name) throws Exception {
        Field field = UrlEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    private static List<ApiProxy> proxies() throws Exception {
        return engineField("apiProxies");
    }

    // The ping UrlEngine has measured for this server, -1 while unknown.
    private static long pingOf(String address) throws Exception {
        for (ApiProxy proxy : new ArrayList<>(proxies())) {
            if (address.equals(proxy.getProxy())) {
                return proxy.getPing();
            }
        }
        return -1;
    }

    private String url() {
        return server.url("/").toString();
    }

    private String apiKey() {
        return NativeUtils.getApiCipherKey(context);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/mms/ping/v1/ping")) {
            return new MockResponse().setBody("pong");
        }
        calls.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            JSONObject body = new JSONObject(CryptoUtils.decryptBase64ToString(context, request.getBody().readUtf8(), apiKey()));
            JSONObject answer;
            if (path.startsWith(VERIFY_PATH)) {
                answer = verify(body);
            } else if (path.startsWith(STATUS_PATH)) {
                answer = status(body);
            } else {
                return new MockResponse().setResponseCode(404);
            }
            String json = answer.toString();
            return new MockResponse()
                    .setHeader("X-Response-Digest", CryptoUtils.md5Hex(json))
                    .setBody(CryptoUtils.encryptStringToBase64(json, apiKey()));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private JSONObject verify(JSONObject order) throws Exception {
        String token = order.optString("purchase_token", order.optString("purchaseToken"));
        if (!paidTokens.contains(token)) {
            return new JSONObject().put("code", 3);
        }
        JSONObject data = vip(order.optString("productId"))
                .put("user_id", order.optLong("user_id"))
                .put("order_id", order.optString("orderId"));
        return new JSONObject().put("code", 0).put("data", data);
    }

    private JSONObject status(JSONObject query) throws Exception {
        long userId = query.optLong("user_id");
        JSONObject answer = new JSONObject().put("user_id", userId);
        if (vipUsers.contains(userId)) {
            answer.put("vip", vip("sub_1_month_intro_2").put("payment", new JSONObject().put("level", 10)));
        }
        return answer;
    }

    // A level-10 monthly subscription that renews and runs for 30 more days.
    private static JSONObject vip(String productId) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject()
                .put("product_id", productId)
                .put("level", 10)
                .put("type", "sub")
                .put("auto_renew_status", 1)
                .put("effective_at_ms", now)
                .put("expire_at_ms", now + 30L * 24 * 3600 * 1000);
    }
}
