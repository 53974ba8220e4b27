/*
 * Stand-in for the AppNext offer wall API (the server-to-server ad request of AppNextNativeAd),
 * which can't be had here: a loopback HTTP server (the JDK's com.sun.net.httpserver). An offer
 * request with an ad id and a client ip is answered with one app computed from it (no fill
 * without them): its title names the ad id, its text the client's address and device id, and its
 * icon, wide image (solid PNGs) and impression pixel are served here. The app reaches it through
 * the appnext.offerwall.url setting (url()). Every request is kept in calls.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfferWall implements AutoCloseable {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public OfferWall() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The offer wall URL, for the appnext.offerwall.url setting. */
    public String url() {
        return base() + "offerWallApi.aspx?";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        calls.add(uri.toString());
        String path = uri.getPath();
        try {
            if (path.equals("/offerWallApi.aspx")) {
                send(exchange, 200, offers(query(uri)).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("-icon.png")) {
                send(exchange, 200, png(96, 96, new Color(0x2E7D32)));
            } else if (path.endsWith("-wide.png")) {
                send(exchange, 200, png(1200, 628, new Color(0x1565C0)));
            } else {
                send(exchange, path.equals("/impression") ? 200 : 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private String offers(Map<String, String> request) throws Exception {
        String id = request.get("id");
        String ip = request.get("ip");
        JSONArray apps = new JSONArray();
        if (id != null && !id.isEmpty() && ip != null && !ip.isEmpty()) {
            String name = URLEncoder.encode(id, StandardCharsets.UTF_8.name());
            apps.put(new JSONObject().put("title", "Offer " + id)
                    .put("desc", "For " + ip + ", device " + request.get("did"))
                    .put("buttonText", "INSTALL")
                    .put("urlApp", base() + "app?id=" + name)
                    .put("urlImg", base() + name + "-icon.png")
                    .put("urlImgWide", base() + name + "-wide.png")
                    .put("pixelImp", base() + "impression?id=" + name));
        }
        return new JSONObject().put("apps", apps).toString();
    }

    private static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8.name()),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name()));
                }
            }
        }
        return params;
    }

    private static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
