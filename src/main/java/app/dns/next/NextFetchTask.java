package app.dns.next;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.dns.DgaResolver;
import app.dns.DnsResultListener;
import app.dns.StatReporter;
import app.http.HttpClientFactory;
import app.util.Logger;
import app.vpn.UrlEngine;

import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.proxy.core.ProxyManager;
import co.mellevel.lib.proxy.core.ProxyTask;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DoH step: looks up each DoH proxy's DGA domain through a DNS-over-HTTPS JSON resolver and
 * hands the rebuilt proxies (source 4) to UrlEngine. The resolver URL comes from a setting; with
 * none, the step ends at once.
 */
public class NextFetchTask extends ProxyTask {
    /** System property with the resolver's JSON API URL, e.g. https://host/resolve. */
    public static final String DOH_URL_PROPERTY = "app.doh.url";
    private static final String TAG = "TAG_NextFetchTask";

    private final Context context;

    public NextFetchTask(Context context) {
        this.context = context;
    }

    @Override
    protected void execute(CompleteCallback callback) {
        String resolver = System.getProperty(DOH_URL_PROPERTY);
        List<ApiProxy> dohProxies = new ArrayList<>(ProxyManager.dohProxies);
        if (TextUtils.isEmpty(resolver) || dohProxies.isEmpty()) {
            complete();
            return;
        }
        PriorityExecutor.getInstance().execute(() -> {
            List<ApiProxy> results = new ArrayList<>();
            for (ApiProxy proxy : dohProxies) {
                String cname = fetchCname(resolver, proxy.getDga());
                if (TextUtils.isEmpty(cname)) continue;
                DgaResolver.resolveCname(context, proxy.getDga(), cname, new DnsResultListener() {
                    @Override
                    public void onResult(String key, String host, String ini, String cert, int port, String hhst) {
                        ApiProxy newProxy = DgaResolver.buildProxy(proxy, key, host, ini, cert, port, hhst, ApiProxy.SOURCE_DOH);
                        if (!results.contains(newProxy)) results.add(newProxy);
                    }

                    @Override
                    public void onError(String key, String msg) {
                        Logger.debug(TAG, "DoH (%s) failed: %s", key, msg);
                    }
                });
            }
            UrlEngine.addProxyList(context, results);
            complete();
        });
    }

    private String fetchCname(String resolver, String domain) {
        StatReporter.report(context, "doh_start", domain);
        try {
            OkHttpClient client = HttpClientFactory.getDefaultClient().newBuilder()
                    .callTimeout(1500, TimeUnit.MILLISECONDS)
                    .build();
            String url = Uri.parse(resolver).buildUpon()
                    .appendQueryParameter("name", domain)
                    .appendQueryParameter("type", "CNAME")
                    .build().toString();
            Request request = new Request.Builder().url(url).header("Accept", "application/dns-json").build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return null;
                JSONArray answer = new JSONObject(response.body().string()).optJSONArray("Answer");
                if (answer == null) return null;
                for (int i = 0; i < answer.length(); i++) {
                    JSONObject record = answer.optJSONObject(i);
                    if (record != null && record.optInt("type") == 5 && !TextUtils.isEmpty(record.optString("data"))) {
                        StatReporter.report(context, "doh_succ", domain);
                        return record.optString("data");
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "DoH (%s) exception: %s", domain, e.getMessage());
        }
        StatReporter.report(context, "doh_fail", domain);
        return null;
    }

    @Override
    public ProxyTask getNextTask() {
        return null;
    }
}
