package co.mellevel.lib.tester;

import android.app.Activity;
import android.net.Uri;

import app.http.HttpClientFactory;
import app.vpn.UrlEngine;

import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The debug screen's test: fetches the typed URL and tells the HTTP status and the time it took.
 * With the Proxy switch on, the request goes through the API proxy the app would pick for that
 * path (an ApiProxy address is a plain HTTP(S) proxy).
 */
public class UrlTester implements DebugTester {

    @Override
    public String runTest(Activity activity, String input, boolean useProxy) {
        try {
            HttpUrl url = HttpUrl.get(input);
            OkHttpClient client = HttpClientFactory.getDefaultClient();
            String via = "";
            if (useProxy) {
                Uri proxy = Uri.parse(UrlEngine.getVpnProxy(activity, url.encodedPath(), 0).getProxy());
                int port = proxy.getPort() > 0 ? proxy.getPort() : ("https".equals(proxy.getScheme()) ? 443 : 80);
                client = client.newBuilder().proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), port))).build();
                via = " via " + proxy.getHost() + ":" + port;
            }
            long start = System.currentTimeMillis();
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                return "HTTP " + response.code() + " in " + (System.currentTimeMillis() - start) + " ms" + via;
            }
        } catch (Exception e) {
            return "failed: " + e.getMessage();
        }
    }
}
