/*
 * Picks a proxy URL whose plugin parameter names an enabled plugin, then loads that plugin's class
 * by reflection. resolve runs synchronously on the caller's thread. buildUrl merges the two proxy
 * lists from UrlEngine, filterPlugins keeps the URLs whose first plugin segment matches, and one
 * is chosen at random. loadPlugin then reads its host and instantiates the class with the Context.
 * isRunning turns false once loadPlugin returns, and getAddress exposes the host it found.
 */
package app.vpn2;

import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.UrlEngine;
import app.vpn.VpnHelper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

public class PluginResolver extends Thread {
    /**
     * Starts true and is set false on every exit from loadPlugin, including an empty URL and a
     * caught failure.
     */
    private volatile boolean running = true;
    private String url;
    private String host;
    private Context context;
    private String pluginClass;
    private int port;

    public PluginResolver(Context context) {
        this.context = context.getApplicationContext();
    }

    private String buildUrl() {
        return buildPlugins(null);
    }

    private String buildPlugins(String server) {
        JSONArray pluginsFB = UrlEngine.getFirebaseSecondProxies(context);
        JSONArray pluginsInner = UrlEngine.getBuiltInSecondProxies(context);
        Logger.isLoggable(Log.DEBUG);

        if (!TextUtils.isEmpty(server)) {
            pluginsFB = new JSONArray();
            pluginsFB.put("ss://" + server + ":8080?plugin=vest-tcp;inbound=http;outbound=vmess");
        }

        if (pluginsFB == null && pluginsInner == null) {
            return null;
        }

        List<String> urlList = new ArrayList<>();
        List<String> plugins = new ArrayList<>();
        if (VpnHelper.isVestEnabled(context)) {
            plugins.add("vest");
        }

        filterPlugins(pluginsFB, urlList, plugins);
        filterPlugins(pluginsInner, urlList, plugins);
        if (!urlList.isEmpty()) {
            // The pick is uniform over the matches, so a URL present in both lists, or matched
            // twice, is more likely to be chosen.
            return urlList.get(new Random(System.currentTimeMillis()).nextInt(urlList.size()));
        }

        return null;
    }

    private void loadPlugin() {
        if (TextUtils.isEmpty(url)) {
            running = false;
            return;
        }

        try {
            // url was already decoded by filterPlugins, so it is parsed as is. host stays null if
            // the URL has none.
            Uri uri = Uri.parse(url);
            String params = uri.getQueryParameter("plugin");
            host = uri.getHost();

            if (null != params) {
                String[] param = params.split(";");
                if (VpnHelper.isVestEnabled(context)) {
                    // Only the first ';'-separated segment is tested. For example,
                    // "plugin=vest-tcp;inbound=http" selects
                    // co.mellevel.plugin.vest.OpenVpnPluginImpl.
                    if (param[0].startsWith("vest")) {
                        pluginClass = String.format(Locale.US, "co.mellevel.plugin.%s.OpenVpnPluginImpl", "vest");
                    }
                }
            }


            // pluginClass is a field, so a value set by an earlier resolve still counts here.
            if (TextUtils.isEmpty(pluginClass)) {
                throw new IllegalStateException("unsupported plugin: " + params);
            }

            // getConstructor needs a public constructor that takes a Context. The new instance is
            // not kept by this class.
            Class<?> loadClass = Class.forName(pluginClass);
            Constructor<?> constructor = loadClass.getConstructor(Context.class);
            constructor.newInstance(context);
        } catch (Throwable e) {
            // Parse, lookup and construction failures all go to DeviceInfo.reportError and go no
            // further.
            DeviceInfo.reportError(e);
        }
        running = false;
    }

    /**
     * Each entry is URL-decoded before parsing and is appended once for every target name its
     * first plugin segment starts with. Empty entries are skipped, and entries that fail to parse
     * are reported and skipped. The same urlList is returned, and the callers here ignore that
     * return value.
     */
    private List<String> filterPlugins(JSONArray allPlugins, List<String> urlList, List<String> targetPlugins) {
        if (allPlugins != null) {
            for (int i = 0; i < allPlugins.length(); i++) {
                String url = allPlugins.optString(i);
                if (TextUtils.isEmpty(url))
                    continue;

                try {
                    String finalUrl = URLDecoder.decode(url, "UTF-8");
                    Uri uri = Uri.parse(finalUrl);
                    String params = uri.getQueryParameter("plugin");
                    if (null != params) {
                        String[] param = params.split(";");
                        for (String plugin : targetPlugins) {
                            if (param[0].startsWith(plugin)) {
                                urlList.add(finalUrl);
                            }
                        }
                    }
                } catch (Throwable e) {
                    DeviceInfo.reportError(e);
                }
            }
        }

        return urlList;
    }

    private void checkUrl() {
        TextUtils.isEmpty(url);
    }

    public String getAddress() {
        return "http://" + host + "/";
    }

    public int getPort() {
        return port;
    }

    public boolean isRunning() {
        return running;
    }

    public void resolve() {
        url = buildUrl();
        loadPlugin();
    }

    public void release() {
    }

    @Override
    public void run() {
        super.run();
        checkUrl();
    }
}
