/*
 * Stand-in for the app's API server, which can't be had here: a loopback HTTP server (the JDK's
 * com.sun.net.httpserver) that answers the signed API paths with JSON computed from each request.
 * Bodies are decrypted (and gunzipped) with the app's own codec and checked against their
 * X-Request-Digest; answers are encrypted the same way and marked by X-Response-Digest. Activation
 * issues a new user id; status answers not-VIP unless a test marked the user VIP; an order is
 * verified only for a purchase token a test marked paid; the server list is the data the test or
 * the start hands it, with the caller's address as user_ip; reports are accepted; a WireGuard
 * config (a VPN server's /getconf, served over TLS) carries a peer key derived from the user name;
 * paths it doesn't serve get 404. Every call is kept in
 * calls. A test may queue plain refusals (status code and body) that the next calls get instead. The app reaches it
 * through UrlEngine's proxy pool (a proxy_server_config entry, or the pool's own addProxyList).
 */
package standin;

import android.content.Context;

import app.vpn.CryptoUtils;
import app.vpn.GzipUtils;

import co.mellevel.lib.openvpn.NativeUtils;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer implements AutoCloseable {
    public static final String VERIFY_PATH = "/mms/order/v2/verify";
    public static final String STATUS_PATH = "/mms/account/v2/status";

    /** One API call: its path, query, headers and decrypted body. */
    public record Call(String path, String query, Headers headers, String body) {
    }

    /** A plain answer a test queues for the next call. */
    public record Refusal(int code, String body) {
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Queue<Refusal> refusals;
    private final Set<String> paidTokens = new CopyOnWriteArraySet<>();
    private final Set<Long> vipUsers = new CopyOnWriteArraySet<>();
    private final AtomicLong nextUserId = new AtomicLong(1000);
    private final Context context;
    private final HttpServer server;
    private final List<HttpsServer> tlsServers = new CopyOnWriteArrayList<>();
    private volatile String serverList = "{\"servers\":[]}";

    public ApiServer(Context context) throws IOException {
        this(context, new ConcurrentLinkedQueue<>());
    }

    /** Servers made on one queue share it: the next call to any of them takes the first refusal. */
    public ApiServer(Context context, Queue<Refusal> refusals) throws IOException {
        this.context = context;
        this.refusals = refusals;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Serves the same calls over TLS at address too, as a VPN server's own API (its WireGuard
     * config); returns the port.
     */
    public int serveTls(InetSocketAddress address, SSLContext ssl) throws IOException {
        HttpsServer tls = HttpsServer.create(address, 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tls.createContext("/", this::handle);
        tls.start();
        tlsServers.add(tls);
        return tls.getAddress().getPort();
    }

    public void refuseNext(int code, String body) {
        refusals.add(new Refusal(code, body));
    }

    public void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    public void markVip(long userId) {
        vipUsers.add(userId);
    }

    /** The servers_list answer: {"config":{…},"servers":[…]} as the app parses it. */
    public void setServerList(String json) {
        serverList = json;
    }

    public int calls(String path) {
        return (int) calls.stream().filter(call -> call.path().equals(path)).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/mms/ping/v1/ping")) {
            send(exchange, 200, null, "pong");
            return;
        }
        Headers headers = exchange.getRequestHeaders();
        String key = NativeUtils.getApiCipherKey(context);
        String plain = "gzip".equals(headers.getFirst("X-Content-Encoding"))
                ? GzipUtils.gzipDecompress(CryptoUtils.decryptBase64ToBytes(context, body, key))
                : CryptoUtils.decryptBase64ToString(context, body, key);
        if (plain == null || !CryptoUtils.md5Hex(plain).equals(headers.getFirst("X-Request-Digest"))) {
            send(exchange, 400, null, "");
            return;
        }
        calls.add(new Call(path, exchange.getRequestURI().getRawQuery(), headers, plain));
        Refusal refusal = refusals.poll();
        if (refusal != null) {
            send(exchange, refusal.code(), null, refusal.body());
            return;
        }
        try {
            String answer = answer(path, new JSONObject(plain), exchange.getRemoteAddress().getAddress().getHostAddress());
            if (answer == null) {
                send(exchange, 404, null, "");
            } else {
                send(exchange, 200, CryptoUtils.md5Hex(answer), CryptoUtils.encryptStringToBase64(answer, key));
            }
        } catch (Exception e) {
            send(exchange, 400, null, "");
        }
    }

    private String answer(String path, JSONObject request, String callerIp) throws Exception {
        long userId = request.optLong("user_id");
        if (path.endsWith("/account/v2/activate")) {
            long newId = nextUserId.incrementAndGet();
            return new JSONObject().put("user_id", newId).put("token", "token-" + newId)
                    .put("activated_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                    .toString();
        } else if (path.equals(STATUS_PATH)) {
            JSONObject status = new JSONObject().put("user_id", userId);
            if (vipUsers.contains(userId)) {
                status.put("vip", vip("sub_1_month_intro_2").put("payment", new JSONObject().put("level", 10)));
            }
            return status.toString();
        } else if (path.equals(VERIFY_PATH)) {
            String token = request.optString("purchase_token", request.optString("purchaseToken"));
            if (!paidTokens.contains(token)) {
                return new JSONObject().put("code", 3).toString();
            }
            JSONObject data = vip(request.optString("productId")).put("user_id", userId)
                    .put("order_id", request.optString("orderId"));
            return new JSONObject().put("code", 0).put("data", data).toString();
        } else if (path.equals("/mms/serverlist/v2/servers_list")) {
            return new JSONObject(serverList).put("user_ip", callerIp).toString();
        } else if (path.equals("/mms/account/v2/binding")) {
            return new JSONObject().put("devices", new JSONArray().put(new JSONObject().put("user_id", userId)))
                    .put("max_bind_count", 3).put("oauth_token", "oauth-" + userId).toString();
        } else if (path.equals("/getconf")) {
            // a VPN server's WireGuard config: its peer key, here one derived from the user
            return new JSONObject().put("errno", 0).put("peerconf", new JSONObject()
                    .put("PublicKey", CryptoUtils.md5Hex(request.optString("username")))).toString();
        } else if (path.startsWith("/mms/report/") || path.startsWith("/mms/analytics/")
                || path.endsWith("/push/token/update")) {
            return "{}";
        }
        return null;
    }

    // A level-10 monthly subscription that renews and runs for 30 more days.
    private static JSONObject vip(String productId) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("product_id", productId).put("level", 10).put("type", "sub")
                .put("auto_renew_status", 1).put("effective_at_ms", now)
                .put("expire_at_ms", now + 30L * 24 * 3600 * 1000);
    }

    private static void send(HttpExchange exchange, int code, String digest, String body) throws IOException {
        if (digest != null) {
            exchange.getResponseHeaders().set("X-Response-Digest", digest);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        tlsServers.forEach(tls -> tls.stop(0));
    }
}
