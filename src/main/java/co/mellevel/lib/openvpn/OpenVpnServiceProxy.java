/*
 * Runs an OpenVPN session inside an Android VpnService. A start request may load a plugin, then
 * builds the OpenVPN configuration text and starts a management thread (OpenVpnManager) and a
 * process thread (OpenVpnProcess). Setters such as setLocalIP, addRoute, addRoutev6, addDNS and
 * setDomain collect tunnel settings in fields. openTun turns those settings into a
 * VpnService.Builder, establishes the interface and clears the fields for the next round. Network
 * events pause, resume or restart the session, and close tears down the manager and the plugin.
 * mStartingOpenVPN blocks a second start and decides whether close may stop the foreground
 * service.
 */
package co.mellevel.lib.openvpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Keep;
import app.util.DeviceInfo;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import app.config.RemoteConfigManager;
import app.resource4.Strings;
import app.util.Logger;
import app.vpn.GameBoosterHelper;
import app.vpn.ServerConfig;
import app.vpn.UrlEngine;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn2.BypassManager;
import app.vpn2.TunReader;
import co.mellevel.lib.stat.ProductTypeManager;

import java.lang.reflect.Constructor;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class OpenVpnServiceProxy implements OpenVpnProxy {
    private static final String TAG = "OpenVpnServiceProxy";

    /**
     * The %s is filled from the plugin mapping in loadPlugin. The resulting class is loaded by
     * reflection and must have a public constructor that takes a Context.
     */
    public static final String PLUGIN_CLASS = "co.mellevel.plugin.%s.OpenVpnPluginImpl";

    private ACVpnService mACVpnService;

    /**
     * Used to post the start runnable and to schedule or cancel the delayed pause. The start work
     * itself runs on a new thread, not on this handler's thread.
     */
    private Handler mHandler;

    /**
     * Non-null from the moment the management thread has started until close or
     * stopOldOpenVPNProcess clears it. isRunning and startOpenVpn(Port) treat it as the test for
     * whether a session exists.
     */
    private volatile OpenVpnManager mOpenVpn;
    /**
     * Set in startOpenVpn(Port) before the start runnable is posted, and cleared on every exit of
     * the start path. While it is true, a second start is refused and close does not stop the
     * foreground service.
     */
    private volatile boolean mStartingOpenVPN = false;
    /**
     * Guards mProcessThread, the thread running OpenVpnProcess. forceStopOpenVpnProcess interrupts
     * that thread, while close only drops the reference.
     */
    private final Object mProcessLock = new Object();
    private Thread mProcessThread = null;

    /**
     * Set by the delayed pause runnable. A later connected-network event then resumes the tunnel
     * instead of restarting it.
     */
    private volatile boolean mVpnPaused = false;

    /**
     * Set to the netmask argument at the end of setLocalIP. addRoute treats a gateway equal to it
     * as a tunnel route.
     */
    private String mRemoteGW;
    /**
     * The last connected network seen, starting with the one active at construction. It is
     * compared by type and extra info to tell a new network from the same one.
     */
    private NetworkInfo mNetworkInfo;

    /**
     * The port chosen for this start. loadPlugin may overwrite its port and proto when no plugin
     * can be loaded.
     */
    private Port mConnectPort;
    /**
     * Null when the port has no plugin or loading failed. When set, it wraps the config and is
     * started before the process, and close releases it.
     */
    private volatile OpenVpnPlugin mOpenVpnPlugin;

    /**
     * Tunnel settings gathered between rounds. openTun consumes and clears them, so each tunnel
     * opening needs a fresh set.
     */
    private final Vector<String> mDnslist = new Vector<>();
    /**
     * IPv4 routes, each flagged as going through the tunnel (true) or as excluded from it (false).
     */
    private final RouteTable mRoutes = new RouteTable();
    private final RouteTable mRoutesv6 = new RouteTable();
    private String mDomain = null;
    private IpNet mLocalIP = null;
    private String mLocalIPv6 = null;
    private int mMtu;
    /**
     * Fingerprint of the settings used by the last openTun, compared in getTunReopenStatus.
     */
    private String mLastTunCfg;
    /**
     * When false, an OutOfMemoryError while starting a thread ends the start instead of waiting a
     * second and retrying.
     */
    private volatile boolean mAllowWaitingConnect = true;
    /**
     * True when the first plugin parameter ends in "udp". It decides whether a network change
     * restarts OpenVPN or closes the session.
     */
    private volatile boolean mPluginUdpProxy = true;

    @SuppressLint("MissingPermission")
    public OpenVpnServiceProxy(ACVpnService service, Handler handler) {
        mACVpnService = service;
        mHandler = handler;

        // Captures the network active at construction so the first connected event can be compared
        // with it. Without a ConnectivityManager it stays null, and the first connected event then
        // counts as a change.
        ConnectivityManager manager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            mNetworkInfo = manager.getActiveNetworkInfo();
        }
    }

    /**
     * Adds the subnets of other local interfaces as excluded routes, so local network traffic
     * stays off the tunnel. Loopback, tun* and rmnet* interfaces are skipped, as is the one
     * holding the tunnel's own address. mLocalIP must be set; openTun calls this only in that
     * case.
     */
    private void addLocalNetworksToRoutes() {
        String[] localRoutes = NativeUtils.getIfconfig();
        for (int i = 0; i < localRoutes.length; i += 3) {
            String iface = localRoutes[i];
            String ip = localRoutes[i + 1];
            String mask = localRoutes[i + 2];

            if (iface != null && !iface.equals("lo") && !iface.startsWith("tun") && !iface.startsWith("rmnet")
                    && ip != null && mask != null) {
                if (ip.equals(mLocalIP.address)) {
                    continue;
                }
                // Below KitKat no local routes are added.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    IpNet net = new IpNet(ip, mask);
                    mRoutes.add(net, false);
                }
            }
        }
    }

    private void addRoute(IpNet route) {
        // The true flag sends this network through the tunnel rather than excluding it.
        mRoutes.add(route, true);
    }

    private synchronized void close() {
        // Shorthand for the failure paths: no replace, and the foreground service may be stopped.
        close(false, true);
    }

    /**
     * Disallowed apps come from three sources: the list chosen once the connection is ready, the
     * BypassManager packages, and the remote "vpn_white_list_config". Each package goes to the builder once,
     * and packages that are not installed are ignored. Only disallowed apps are used;
     * VpnService.Builder does not allow mixing them with allowed apps.
     */
    private void configureVpnPkgs(VpnService.Builder builder) {
        // Per-app rules need Lollipop. openTun also checks this before calling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Set<String> appList = new HashSet<>();
        // The first source applies only once the connection is ready. Otherwise appList stays
        // empty, so the later duplicate checks find nothing from it.
        if (ServerConfig.isConnectionReady()) {
            // With the game booster on and a game server selected, the helper's launchable app
            // packages are excluded instead of the user's bypass list.
            if (GameBoosterHelper.getInstance().isGameBoosterEnabled()
                    && GameBoosterHelper.getInstance().isGameServer(VpnAgent.getInstance(mACVpnService.getApplicationContext()).getSelectedServer())) {
                appList = GameBoosterHelper.getInstance().getLaunchableAppPackages(mACVpnService.getApplicationContext());
            } else {
                appList = VpnSettings.getBypassVpnPackages(mACVpnService);
            }

            for (String app : appList) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {
                    // ignore
                }
            }
        }

        // wlAppList records the packages added from the second and third sources, so none of them
        // reaches the builder twice.
        Set<String> wlAppList = new HashSet<>();
        List<String> whiteList = BypassManager.getInstance().getBypassPackages();
        if (whiteList != null && !whiteList.isEmpty()) {
            for (String app : whiteList) {
                if (!TextUtils.isEmpty(app)) {
                    if (!appList.contains(app) && !wlAppList.contains(app)) {
                        wlAppList.add(app);
                        try {
                            builder.addDisallowedApplication(app);
                        } catch (PackageManager.NameNotFoundException e) {
                            // ignore
                        }
                    }
                }
            }
        }

        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("vpn_white_list_config");
        if (config == null || !VpnSettings.isVpnWhiteListEnabled(mACVpnService)) {
            return;
        }

        // Example: with applied_times 3, the remote list applies on visible connect counts 0 to 3
        // and no longer applies from 4 on.
        int appliedTimes = VpnSettings.getVisibleConnectCount(mACVpnService);
        // The remote list applies only while the visible connect count is at most applied_times. When that key is
        // missing, the count must be 0 or less.
        if (appliedTimes <= config.optInt("applied_times", 0)) {
            JSONArray array = config.optJSONArray("pkgs");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String app = array.optString(i);
                    if (TextUtils.isEmpty(app)) {
                        continue;
                    }
                    if (appList.contains(app) || wlAppList.contains(app)) {
                        continue;
                    }
                    wlAppList.add(app);
                    try {
                        builder.addDisallowedApplication(app);
                    } catch (PackageManager.NameNotFoundException e) {
                        // ignore
                    }
                }
            }
        }
    }

    private boolean equalsObj(Object obj, Object other) {
        // Null-safe equality: two nulls count as equal.
        return obj == null ? other == null : obj.equals(other);
    }

    /**
     * Interrupts the process thread and then waits a fixed second. The sleep does not check that
     * the thread really exited. Holding mProcessLock keeps startOpenVpn from installing a new
     * process thread during the wait.
     */
    private void forceStopOpenVpnProcess() {
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "forceStopOpenVpnProcess");
        }

        synchronized (mProcessLock) {
            if (mProcessThread != null) {
                mProcessThread.interrupt();
                try {
                    // Wait until the process exits
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                mProcessThread = null;
            }
        }
    }

    /**
     * Builds the OpenVPN configuration text for the port. It loads the template by templateId,
     * points its remote line at the port's host, port and protocol, and appends bypass routes and
     * management directives.
     */
    private String generateConfigs(Context context, Port connectPort) {
        // ProLite and Robot builds use the default template and skip the cipher and retry
        // rewrites.
        if (ProductTypeManager.getType() == ProductTypeManager.AppType.ProLite
                || ProductTypeManager.getType() == ProductTypeManager.AppType.Robot) {
            // Returning here also means the template is the default one, whatever templateId the
            // port carries.
            return generateDefaultConfigs(context, connectPort);
        }

        String config = OpenVpnConfigs.load(context, connectPort.templateId);
        // A PriorPort also gets an obscure-key line and, when it has a cipher, a replacement
        // cipher line. A DefaultPort gets only its remote line, and any other Port keeps the
        // template's remote line.
        if (connectPort instanceof PriorPort) {
            String remote = String.format(Locale.US, "remote %s %d %s",
                    connectPort.host, connectPort.port, connectPort.proto);
            String obscure = String.format("obscure-key %s\r\n", connectPort.obscureKey);
            config = config + obscure;
            config = config.replaceAll("remote(.*)", remote);

            if (!TextUtils.isEmpty(connectPort.cipher)) {
                String cipher = String.format(Locale.US, "cipher %s", connectPort.cipher);
                config = config.replaceAll("cipher(.*)", cipher);
            }
        } else if (connectPort instanceof DefaultPort) {
            String remote = String.format(Locale.US, "remote %s %d %s",
                    connectPort.host, connectPort.port, connectPort.proto);
            config = config.replaceAll("remote(.*)", remote);
        }
        // Only the exact text "connect-retry-max 5" is lowered to 1. Any other value in the
        // template stays.
        config = config.replaceAll("connect-retry-max 5", "connect-retry-max 1");

        List<String> list = UrlEngine.getBypassVpnIps(context);
        if (!list.isEmpty()) {
            StringBuilder router = new StringBuilder();
            for (String host : list) {
                String routerStr = String.format(Locale.US, "route %s 255.255.255.255 net_gateway\r\n", host);
                router.append(routerStr);
            }
            config = config + router.toString();
        }

        // These directives make OpenVPN act as a management client on a Unix socket in the app's
        // cache directory, query passwords through it, hold at start and emit machine-readable
        // output. They always come after any route lines.
        String management = String.format(Locale.US, "\r\nmanagement /data/data/%s/cache/mgmtsocket unix\r\n",
                context.getPackageName());
        config = config + management;
        config = config + "management-client\r\n";
        config = config + "management-query-passwords\r\n";
        config = config + "management-hold\r\n";
        config = config + "machine-readable-output\r\n";

        return config;
    }

    /**
     * Differs from generateConfigs in three ways: it starts from OpenVpnConfigs.getDefault(), it
     * never rewrites the cipher and it leaves connect-retry-max untouched.
     */
    private String generateDefaultConfigs(Context context, Port connectPort) {
        String config = OpenVpnConfigs.getDefault();
        if (connectPort instanceof PriorPort) {
            String remote = String.format(Locale.US, "remote %s %d %s",
                    connectPort.host, connectPort.port, connectPort.proto);
            String obscure = String.format("obscure-key %s\r\n", connectPort.obscureKey);
            config = config + obscure;
            config = config.replaceAll("remote(.*)", remote);
        } else if (connectPort instanceof DefaultPort) {
            String remote = String.format(Locale.US, "remote %s %d %s",
                    connectPort.host, connectPort.port, connectPort.proto);
            config = config.replaceAll("remote(.*)", remote);
        }

        List<String> list = UrlEngine.getBypassVpnIps(context);
        if (!list.isEmpty()) {
            StringBuilder router = new StringBuilder();
            for (String host : list) {
                String routerStr = String.format(Locale.US, "route %s 255.255.255.255 net_gateway\r\n", host);
                router.append(routerStr);
            }
            config = config + router.toString();
        }

        String management = String.format(Locale.US, "\r\nmanagement /data/data/%s/cache/mgmtsocket unix\r\n",
                context.getPackageName());
        config = config + management;
        config = config + "management-client\r\n";
        config = config + "management-query-passwords\r\n";
        config = config + "management-hold\r\n";
        config = config + "machine-readable-output\r\n";

        return config;
    }

    /**
     * Joins the pending addresses, tunnelled and excluded routes, DNS servers, domain and MTU into
     * one string. Its only use is an equality check against mLastTunCfg, so the same settings
     * added in the same order give the same string.
     */
    private String getTunConfigString() {
        StringBuilder configUnique = new StringBuilder("TUNCFG UNQIUE STRING ips:");
        if (mLocalIP != null) {
            configUnique.append(mLocalIP.toString());
        }
        if (mLocalIPv6 != null) {
            configUnique.append(mLocalIPv6);
        }
        configUnique.append("routes: ");

        String routes = TextUtils.join("|", mRoutes.list(true));
        String routesv6 = TextUtils.join("|", mRoutesv6.list(true));
        configUnique.append(routes).append(routesv6);

        configUnique.append("excl. routes:");
        routes = TextUtils.join("|", mRoutes.list(false));
        routesv6 = TextUtils.join("|", mRoutesv6.list(false));
        configUnique.append(routes).append(routesv6);

        configUnique.append("dns: ");
        configUnique.append(TextUtils.join("|", mDnslist));
        configUnique.append("domain: ").append(mDomain);
        configUnique.append("mtu: ").append(mMtu);
        return configUnique.toString();
    }

    private boolean isAndroidTunDevice(String device) {
        // The tunnel device is any name starting with tun, plus the literal names "(null)" and
        // "vpnservice-tun". A null name does not count.
        return device != null && 
                (device.startsWith("tun") || "(null)".equals(device) || "vpnservice-tun".equals(device));
    }

    /**
     * Resolves and instantiates the plugin class for mConnectPort. Any failure leaves the plugin
     * null and switches the port to UDP on a random port. Failures include a missing parameter, no
     * mapping match, a missing class, a wrong type or any thrown error.
     */
    private void loadPlugin() {
        try {
            String class_name = null;
            // plugin is a URL-encoded URI. Its "plugin" query parameter is split on ';', and only
            // the first element picks the class. The mapping has the form "prefix=name;prefix",
            // and the first prefix that params[0] starts with wins. An entry without '=' uses the
            // prefix itself as the name. Example: mapping "foo=bar" and params[0] "foo-udp" give
            // co.mellevel.plugin.bar.OpenVpnPluginImpl with mPluginUdpProxy true.
            String plugin = URLDecoder.decode(mConnectPort.plugin, "UTF-8");
            // Without a "plugin" query parameter, class_name stays null and the method ends at the
            // unsupported-plugin exception.
            String queryParameter = Uri.parse(plugin).getQueryParameter("plugin");
            if (queryParameter != null) {
                String[] params = queryParameter.split(";");
                // Set before the mapping lookup, so the flag keeps this value even when loading
                // then fails.
                mPluginUdpProxy = params[0].endsWith("udp");
                String mapping = VpnHelper.getExternalPlugins(mACVpnService);
                if (!TextUtils.isEmpty(mapping)) {
                    String[] mapEntries = mapping.split(";");
                    for (String entry : mapEntries) {
                        String[] mapEntry = entry.split("=");
                        if (params[0].startsWith(mapEntry[0])) {
                            if (mapEntry.length == 2) {
                                class_name = String.format(Locale.US, PLUGIN_CLASS, mapEntry[1]);
                            } else {
                                class_name = String.format(Locale.US, PLUGIN_CLASS, mapEntry[0]);
                            }
                            break;
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(class_name)) {
                throw new IllegalStateException("unsupported plugin: " + queryParameter);
            }

            // The class name is recorded with VpnAgent before loading, so it is stored even if
            // Class.forName then fails.
            VpnAgent.getInstance(mACVpnService).setPluginClass(class_name);
            Class<?> clazz = Class.forName(class_name);
            Constructor<?> constructor = clazz.getConstructor(Context.class);
            Object instance = constructor.newInstance(mACVpnService);
            // An instance of any other type falls through to the fallback below.
            if (instance instanceof OpenVpnPlugin) {
                mOpenVpnPlugin = (OpenVpnPlugin) instance;
                return;
            }
        } catch (Throwable e) {
            Logger.errorWithThrowable(TAG, e, "OpenVpn Plugin Exception");
        }
        mOpenVpnPlugin = null;

        if (mConnectPort != null) {
            Random random = new Random(System.currentTimeMillis());
            // nextInt(6000) yields 0 to 5999, so the port lands between 4001 and 10000. For
            // example, a draw of 999 gives port 5000.
            mConnectPort.port = 4001 + random.nextInt(6000);
            // plugin fallback udp
            mConnectPort.proto = "udp";
        }
    }

    /**
     * Runs on the worker thread started by mStartOpenVpnRunnable. It builds and wraps the config,
     * starts the plugin, stops any earlier session, then starts the management thread and then the
     * process thread. Every failure path clears mStartingOpenVPN before close() so the foreground
     * service can be stopped.
     */
    private void startOpenVpn() {
        String cfg = null;
        try {
            cfg = generateConfigs(mACVpnService, mConnectPort);

            if (mOpenVpnPlugin != null) {
                // The plugin receives the port's plugin string and may rewrite the config for its
                // transport.
                cfg = mOpenVpnPlugin.wrapConfig(cfg, mConnectPort.plugin);
            }
        } catch (Throwable e) {
            // A config error ends the start here, before the plugin or any thread has started.
            DeviceInfo.reportError(e);
            mStartingOpenVPN = false;
            close();
            return;
        }

        if (mOpenVpnPlugin != null) {
            mOpenVpnPlugin.start(mConnectPort.plugin);
        }

        String nativelibs = mACVpnService.getApplicationInfo().nativeLibraryDir;
        String[] argv = OpenVpnConfigs.buildArgv(mACVpnService);

        // Stop old running open vpn instance
        stopOldOpenVPNProcess();

        // The third argument tells the manager whether a plugin is in use.
        OpenVpnManager openVpnManager = new OpenVpnManager(mACVpnService, this, mOpenVpnPlugin != null);
        // If prepare() fails, the start ends in the else branch without starting any thread.
        if (openVpnManager.prepare()) {
            Thread mThread;
            // Starting a thread can throw OutOfMemoryError. With waiting allowed, it retries every
            // second while the connect window stays open. The flag is checked both before and
            // after the sleep, so a change made during the wait takes effect.
            while (true) {
                if (!mACVpnService.isWithinConnectWindow()) {
                    mStartingOpenVPN = false;
                    close();
                    return;
                }
                try {
                    mThread = new Thread(openVpnManager, "OpenVPNManagementThread");
                    mThread.start();
                    break;
                } catch (OutOfMemoryError e) {
                    if (!mAllowWaitingConnect) {
                        DeviceInfo.reportError(e);
                        mStartingOpenVPN = false;
                        close();
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }

                    if (!mAllowWaitingConnect) {
                        DeviceInfo.reportError(e);
                        mStartingOpenVPN = false;
                        close();
                        return;
                    }
                }
            }

            // Published only after the management thread is running, so isRunning turns true at
            // this point.
            mOpenVpn = openVpnManager;

            OpenVpnProcess process = new OpenVpnProcess(mACVpnService, argv, nativelibs, cfg);
            // Starting the process thread under mProcessLock keeps forceStopOpenVpnProcess from
            // seeing mProcessThread half set.
            synchronized (mProcessLock) {
                while (true) {
                    if (!mACVpnService.isWithinConnectWindow()) {
                        mStartingOpenVPN = false;
                        close();
                        return;
                    }
                    try {
                        mProcessThread = new Thread(process, "OpenVPNProcessThread");
                        mProcessThread.start();
                        break;
                    } catch (OutOfMemoryError e) {
                        // Cleared so that a failed attempt leaves no stale thread reference.
                        mProcessThread = null;
                        if (!mAllowWaitingConnect) {
                            DeviceInfo.reportError(e);
                            mStartingOpenVPN = false;
                            close();
                            return;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                        }

                        if (!mAllowWaitingConnect) {
                            DeviceInfo.reportError(e);
                            mStartingOpenVPN = false;
                            close();
                            return;
                        }
                    }
                }
            }
            // On success the start flag drops only after both threads are running.
            mStartingOpenVPN = false;
        } else {
            mStartingOpenVPN = false;
            close();
        }
    }

    /**
     * Asks the previous manager to stop. When stop reports true, a fixed one-second sleep gives
     * the command time to be delivered. The process thread is then interrupted in either case.
     */
    private void stopOldOpenVPNProcess() {
        if (mOpenVpn != null) {
            if (mOpenVpn.stop(false)) {
                try {
                    // Wait until the command is delivered
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            mOpenVpn = null;
        }
        forceStopOpenVpnProcess();
    }

    void addDNS(String dns) {
        // Entries keep their order, duplicates included. openTun adds each one to the builder and
        // uses the first for the brand-specific route.
        mDnslist.add(dns);
    }

    void addRoute(String dest, String mask, String gw, String device) {
        IpNet route = new IpNet(dest, mask);
        boolean isAndroidTunDevice = isAndroidTunDevice(device);

        RouteTable.Route gatewayRoute = new RouteTable.Route(new IpNet(gw, 32), false);
        // Without a local address no route is recorded, so setLocalIP must be called first.
        if (mLocalIP == null) return;
        RouteTable.Route interfaceRoute = new RouteTable.Route(mLocalIP, true);
        boolean routeAdded = false;
        if (isAndroidTunDevice) {
            routeAdded = true;
        } else if (interfaceRoute.overlaps(gatewayRoute)) {
            routeAdded = true;
        } else if (gw != null && (gw.equals("255.255.255.255") || gw.equals(mRemoteGW))) {
            routeAdded = true;
        }
        mRoutes.add(route, routeAdded);
    }

    void addRoutev6(String network, String devName) {
        // The input must be "address/prefix" with a decimal prefix, for example "2001:db8::/64".
        // Only UnknownHostException is caught.
        String[] v6parts = network.split("/");
        boolean isAndroidTunDevice = isAndroidTunDevice(devName);

        try {
            Inet6Address ip = (Inet6Address) InetAddress.getAllByName(v6parts[0])[0];
            int prefixLength = Integer.parseInt(v6parts[1]);
            mRoutesv6.addV6(ip, prefixLength, isAndroidTunDevice);
        } catch (UnknownHostException e) {
            // pass
        }
    }

    /**
     * Builds a placeholder tunnel routing all IPv4 and IPv6 traffic, with the plugin server and
     * the bypass hosts excluded. It runs only with the kill switch on and no TunReader running.
     */
    void establishBlocking() {
        if (VpnSettings.isKillSwitch(mACVpnService) && !TunReader.getInstance().isRunning()) {
            VpnService.Builder builder = mACVpnService.createVpnBuilder();
            // The fixed addresses, DNS servers and MTU exist only to make the placeholder a valid
            // interface. The resulting descriptor goes to TunReader with the same 1500 MTU.
            builder.addAddress("172.16.252.1", 32);
            builder.addAddress("fd00::fd02:1", 128);
            // Routes all IPv6 traffic into the placeholder. The IPv4 default is added through the
            // route table below so that exclusions can apply.
            builder.addRoute("::", 0);
            builder.addDnsServer("8.8.8.8");
            builder.addDnsServer("2001:4860:4860::8888");
            builder.setMtu(1500);

            IpNet route = new IpNet("0.0.0.0", 0);
            RouteTable routeTable = new RouteTable();
            routeTable.add(route, true);
            // The plugin server is excluded so that the connection to it is kept outside the
            // placeholder tunnel.
            if (mOpenVpnPlugin != null) {
                IpNet pluginServer = new IpNet(mConnectPort.host, 32);
                routeTable.add(pluginServer, false);
            }
            List<String> list = UrlEngine.getBypassVpnIps(mACVpnService);
            for (String host : list) {
                IpNet net = new IpNet(host, 32);
                routeTable.add(net, false);
            }

            Collection<RouteTable.Route> routes = routeTable.entries();
            for (RouteTable.Route entry : routes) {
                try {
                    builder.addRoute(entry.ipv4(), entry.tun);
                } catch (IllegalArgumentException ia) {
                    // pass error
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Blocking mode makes reads on the descriptor wait for packets instead of
                // returning at once.
                builder.setBlocking(true);
            }

            ParcelFileDescriptor pfd = builder.establish();
            if (pfd != null) {
                TunReader.getInstance().start2(pfd, 1500);
            }
        }
    }

    /**
     * Stops the management connection with the replace flag and releases the plugin. The process
     * thread reference is dropped, not interrupted. Foreground is stopped only when no start is in
     * progress, closePfd is set and mACVpnService.getProtocol() is "ov". This is why failure paths clear
     * mStartingOpenVPN before calling close().
     */
    @Override
    public synchronized void close(boolean replace, boolean closePfd) {
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "close");
        }

        // The manager is cleared before the plugin is released, so isRunning already returns false
        // during the release.
        if (mOpenVpn != null) {
            mOpenVpn.stop(replace);
            mOpenVpn = null;
        }

        if (mOpenVpnPlugin != null) {
            mOpenVpnPlugin.release();
            mOpenVpnPlugin = null;
        }

        synchronized (mProcessLock) {
            mProcessThread = null;
        }

        if (!mStartingOpenVPN) {
            if (closePfd) {
                if (TextUtils.equals(mACVpnService.getProtocol(), "ov")) {
                    mACVpnService.stopForeground(true);
                }
            }
        }
    }

    /**
     * Compares the pending settings with those of the last openTun. Unchanged settings give
     * "NOACTION". Changed settings give "OPEN_AFTER_CLOSE" on KitKat releases before 4.4.3 and
     * "OPEN_BEFORE_CLOSE" everywhere else. Call it after the new settings have arrived and before
     * openTun clears them.
     */
    String getTunReopenStatus() {
        String newCfg = getTunConfigString();
        if (newCfg.equals(mLastTunCfg)) {
            return "NOACTION";
        } else {
            String release = Build.VERSION.RELEASE;
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                    && !release.startsWith("4.4.3")
                    && !release.startsWith("4.4.4")
                    && !release.startsWith("4.4.5")
                    && !release.startsWith("4.4.6")) {
                return "OPEN_AFTER_CLOSE";
            } else {
                return "OPEN_BEFORE_CLOSE";
            }
        }
    }

    @Override
    public boolean isRunning() {
        return mOpenVpn != null;
    }

    /**
     * Same handling as notifyNetworkInfo(NetworkInfo), but a network change also goes through
     * VpnAgent.reportDisconnect and, when ACVpnService.isConnected() is true, through statistics.
     */
    public void notifyNetworkInfo(Context context, NetworkInfo info) {
        boolean equals = false;
        // A null info and any state other than CONNECTED both count as loss of network.
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            try {
                if (mOpenVpn != null) {
                    mOpenVpn.setNetworkAvailable(true);
                    mHandler.removeCallbacks(mPauseOpenVpnRunnable);
                }

                if (mNetworkInfo != null) {
                    // Two networks are the same when their type and extra info match. A switch
                    // from Wi-Fi to mobile counts as a change even with equal extra info.
                    equals = mNetworkInfo.getType() == info.getType()
                            && equalsObj(mNetworkInfo.getExtraInfo(), info.getExtraInfo());
                }
                if (TextUtils.equals(mACVpnService.getProtocol(), "ov") && mOpenVpn != null) {
                    if (!mVpnPaused && !equals) {
                        if (ACVpnService.isConnected()) {
                            VpnAgent.getInstance(context).netChanged = true;
                            co.mellevel.lib.stat.StatAgent.onEvent(context, "vpn_5_ov_change_net");
                        }
                        VpnAgent.getInstance(context).reportDisconnect("ov_net_change");
                        if (mOpenVpnPlugin != null && !mPluginUdpProxy) {
                            if (ACVpnService.isConnected()) {
                                mACVpnService.handleStatus("ov", 9);
                                mACVpnService.connectionActive = false;
                                VpnAgent.getInstance(mACVpnService).reconnect();

                                // mStartingOpenVPN is normally false by now, so this close also
                                // stops the foreground service.
                                close(false, true);
                            }
                        } else {
                            mOpenVpn.restart(false);
                        }
                    } else {
                        // Reached for the same network or a paused tunnel. The pause flag is
                        // cleared after resuming.
                        mOpenVpn.resume();
                        mVpnPaused = false;
                    }
                }
            } catch (NullPointerException npe) {
                // pass
            }
            // Stored even when the protocol is not "ov" or no session exists, so the next
            // comparison uses this network.
            mNetworkInfo = info;
        } else {
            try {
                if (mOpenVpn != null) {
                    mOpenVpn.setNetworkAvailable(false);
                    // The pause runs 20 s later unless a connected event removes it first. Each
                    // loss event posts another pause.
                    mHandler.postDelayed(mPauseOpenVpnRunnable, 20000);
                }
            } catch (NullPointerException npe) {
                // pass
            }
        }
    }

    /**
     * On a connected network any pending pause is cancelled. The same network (type and extra
     * info) or a paused tunnel resumes. A different network restarts OpenVPN, except with a plugin
     * whose first parameter does not end in "udp": then the session is closed, and only when
     * ACVpnService.isConnected() is true. On loss of network the pause waits 20 s, so a quick reconnect
     * cancels it. mNetworkInfo tracks only connected networks.
     */
    @Override
    public void notifyNetworkInfo(NetworkInfo info) {
        boolean equals = false;
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            try {
                if (mOpenVpn != null) {
                    mOpenVpn.setNetworkAvailable(true);
                    mHandler.removeCallbacks(mPauseOpenVpnRunnable);
                }

                if (mNetworkInfo != null) {
                    equals = mNetworkInfo.getType() == info.getType()
                            && equalsObj(mNetworkInfo.getExtraInfo(), info.getExtraInfo());
                }
                if (TextUtils.equals(mACVpnService.getProtocol(), "ov") && mOpenVpn != null) {
                    if (!mVpnPaused && !equals) {
                        // Unlike the Context overload, no disconnect report or statistics event is
                        // sent before this branch.
                        if (mOpenVpnPlugin != null && !mPluginUdpProxy) {
                            if (ACVpnService.isConnected()) {
                                mACVpnService.handleStatus("ov", 9);
                                mACVpnService.connectionActive = false;
                                VpnAgent.getInstance(mACVpnService).reconnect();

                                close(false, true);
                            }
                        } else {
                            mOpenVpn.restart(false);
                        }
                    } else {
                        mOpenVpn.resume();
                        mVpnPaused = false;
                    }
                }
            } catch (NullPointerException npe) {
                // pass
            }
            mNetworkInfo = info;
        } else {
            try {
                if (mOpenVpn != null) {
                    mOpenVpn.setNetworkAvailable(false);
                    mHandler.postDelayed(mPauseOpenVpnRunnable, 20000);
                }
            } catch (NullPointerException npe) {
                // pass
            }
        }
    }

    /**
     * Builds the tunnel from the gathered settings: addresses, DNS, MTU, routes, search domain and
     * per-app rules. It then records the fingerprint, clears every pending setting and establishes
     * the interface. Returns null when no address is known, when an address is rejected, or when
     * establish fails or returns null.
     */
    ParcelFileDescriptor openTun() {
        VpnService.Builder builder = mACVpnService.createVpnBuilder();

        if (mLocalIP == null && mLocalIPv6 == null) {
            return null;
        }

        // Local IPv4 address
        if (mLocalIP != null) {
            // Local subnets are added as exclusions before the routes are read below.
            addLocalNetworksToRoutes();
            try {
                builder.addAddress(mLocalIP.address, mLocalIP.prefix);
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }

        // Local IPv6 address
        if (mLocalIPv6 != null) {
            // A non-numeric prefix throws NumberFormatException, which is an
            // IllegalArgumentException, so it also leads to null.
            String[] ipv6parts = mLocalIPv6.split("/");
            try {
                builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }

        // DNS servers the builder rejects are skipped one at a time.
        for (String dns : mDnslist) {
            try {
                builder.addDnsServer(dns);
            } catch (IllegalArgumentException iae) {
                // skip
            }
        }

        // KitKat releases before 4.4.3 get an MTU of at least 1280
        String releaseVersion = Build.VERSION.RELEASE;
        // Example: release "4.4.2" with mMtu 1200 gets 1280, while "4.4.4" keeps 1200.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                && !releaseVersion.startsWith("4.4.3")
                && !releaseVersion.startsWith("4.4.4")
                && !releaseVersion.startsWith("4.4.5")
                && !releaseVersion.startsWith("4.4.6")
                && mMtu < 1280) {
            builder.setMtu(1280);
        } else {
            builder.setMtu(mMtu);
        }

        // Taken after addLocalNetworksToRoutes, so the local exclusions are included.
        Collection<RouteTable.Route> routes = mRoutes.entries();
        Collection<RouteTable.Route> routesv6 = mRoutesv6.entries();

        // Samsung devices on Lollipop and up: route the first DNS server through the tunnel
        // unless an existing route already covers it
        if ("samsung".equals(Build.BRAND)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mDnslist.size() >= 1) {
            try {
                // The first DNS server becomes a /32 tunnel route. It is skipped when any existing
                // entry overlaps it, whether that entry is tunnelled or excluded.
                RouteTable.Route route = new RouteTable.Route(new IpNet(mDnslist.get(0), 32), true);
                boolean overlapped = false;
                for (RouteTable.Route r : routes) {
                    if (r.overlaps(route)) {
                        overlapped = true;
                    }
                }
                if (!overlapped) {
                    routes.add(route);
                }
            } catch (Exception e) {
                // silently
            }
        }

        RouteTable.Route excludeRoute = new RouteTable.Route(new IpNet("224.0.0.0", 3), true);
        for (RouteTable.Route route : routes) {
            try {
                if (!excludeRoute.overlaps(route)) {
                    builder.addRoute(route.ipv4(), route.tun);
                }
            } catch (IllegalArgumentException ia) {
                // pass error
            }
        }

        for (RouteTable.Route route : routesv6) {
            try {
                builder.addRoute(route.ipv6(), route.tun);
            } catch (IllegalArgumentException ia) {
                // skip
            }
        }

        if (mDomain != null) {
            builder.addSearchDomain(mDomain);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configureVpnPkgs(builder);
        }

        // null lets the tunnel follow the system's default network
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder.setUnderlyingNetworks(null);
        }

        // The session label shows the app name with the addresses. With only IPv6, the IPv4 string
        // resource is reused for the IPv6 address.
        String application = mACVpnService.getString(Strings.app_name);
        if (mLocalIP != null && mLocalIPv6 != null) {
            application = mACVpnService.getString(Strings.session_ipv6string, application, mLocalIP, mLocalIPv6);
        } else if (mLocalIP != null) {
            application = mACVpnService.getString(Strings.session_ipv4string, application, mLocalIP);
        } else {
            application = mACVpnService.getString(Strings.session_ipv4string, application, mLocalIPv6);
        }
        builder.setSession(application);

        // The fingerprint is taken before the fields are cleared, so getTunReopenStatus compares
        // later settings against this round.
        mLastTunCfg = getTunConfigString();

        // Clearing here means the settings are used once. A second call without new settings
        // returns null because no address is left.
        mDnslist.clear();
        mRoutes.clear();
        mRoutesv6.clear();
        mLocalIP = null;
        mLocalIPv6 = null;
        mDomain = null;

        ParcelFileDescriptor tun = null;
        try {
            tun = builder.establish();
            // TunReader is stopped as soon as establish returns, before the null check, so a
            // running placeholder reader stops even when the result is null.
            TunReader.getInstance().stop();
            if (tun == null)
                throw new NullPointerException("Android establish() method returned null (Really broken network configuration?)");
        } catch (Exception e) {
            // Any failure, including the null result, gives null to the caller.
            return null;
        }

        return tun;
    }

    @Override
    public void setAllowWaitingConnect(boolean allow) {
        mAllowWaitingConnect = allow;
    }

    void setDomain(String domain) {
        // Only the first domain is kept until openTun clears it.
        if (mDomain == null) {
            mDomain = domain;
        }
    }

    /**
     * Records the tunnel's IPv4 address and MTU. mRemoteGW is null while the prefix is worked out
     * and ends up holding the netmask argument.
     */
    void setLocalIP(String local, String netmask, int mtu, String mode) {
        mLocalIP = new IpNet(local, netmask);
        mMtu = mtu;
        mRemoteGW = null;

        long netMaskAsInt = IpNet.toLong(netmask);

        // A /32 address whose peer lies in the same /30 (net30) or /31 gets that wider prefix
        if (mLocalIP.prefix == 32 && !netmask.equals("255.255.255.255")) {
            int prefix;
            long mask;
            // -4L keeps all but the low two bits (a /30 block) and -2L all but the low bit (a /31
            // block).
            if ("net30".equals(mode)) {
                prefix = 30;
                mask = -4L;
            } else {
                mask = -2L;
                prefix = 31;
            }

            if ((netMaskAsInt & mask) == (mask & mLocalIP.toLong())) {
                mLocalIP.prefix = prefix;
            } else {
                mLocalIP.prefix = 32;
            }
        }

        // A prefix of 31 or less adds the local network, normalized, as a tunnel route on Lollipop
        // and up.
        if ((mLocalIP.prefix <= 31) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            IpNet net = new IpNet(mLocalIP.address, mLocalIP.prefix);
            net.normalize();
            addRoute(net);
        }
        mRemoteGW = netmask;
    }

    void setLocalIPv6(String ipv6) {
        mLocalIPv6 = ipv6;
    }

    public void setMtu(int mtu) {
        mMtu = mtu;
    }

    /**
     * Returns false without side effects for a null port, a running session or a start in
     * progress. Otherwise it prepares the start and returns true before anything has connected.
     */
    @Override
    public boolean startOpenVpn(Port connectPort) {
        if (connectPort == null || mOpenVpn != null || mStartingOpenVPN) {
            return false;
        }
        mVpnPaused = false;
        mConnectPort = connectPort;

        mStartingOpenVPN = true;
        // Plugin loading runs on the caller's thread before the post. The worker may therefore
        // read a port whose number and proto were already changed by the fallback.
        if (!TextUtils.isEmpty(connectPort.plugin)) {
            loadPlugin();
        }
        mHandler.post(mStartOpenVpnRunnable);
        return true;
    }

    /**
     * Posted 20 s after network loss. It pauses only if a session still exists when it runs.
     */
    private Runnable mPauseOpenVpnRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpenVpn != null) {
                mOpenVpn.pause();
                mVpnPaused = true;
            }
        }
    };

    /**
     * Runs on mHandler and starts a fresh thread for startOpenVpn, so the blocking sleeps there
     * stay off the handler's thread.
     */
    private Runnable mStartOpenVpnRunnable = new Runnable() {
        @Override
        public void run() {
            Thread startOpenVpnThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Outside the connect window the start is dropped. The flag clears, and
                    // close() stops foreground when the protocol is "ov".
                    if (mACVpnService.isWithinConnectWindow()) {
                        try {
                            startOpenVpn();
                        } catch (Throwable e) {
                            if (Logger.verboseLogging) {
                                Logger.warnWithThrowable("auto_disconnect", e, "OpenVpnServiceProxy error ");
                            }

                            DeviceInfo.reportError(e);
                            VpnAgent.getInstance(mACVpnService).onStartFailed();
                            mStartingOpenVPN = false;
                            close();
                            mACVpnService.handleStatus("ov", 0);
                        }
                    } else {
                        mStartingOpenVPN = false;
                        close();
                    }
                }
            });
            try {
                startOpenVpnThread.start();
            } catch (OutOfMemoryError error) {
                if (Logger.verboseLogging) {
                    Logger.warnWithThrowable("auto_disconnect", error, "OpenVpnServiceProxy error2 ");
                }

                if (!mAllowWaitingConnect) {
                    DeviceInfo.reportError(error);
                    mStartingOpenVPN = false;
                    close();
                } else {
                    // With waiting allowed, the whole runnable is posted again after a second.
                    // mStartingOpenVPN stays true meanwhile and keeps blocking new starts.
                    mHandler.postDelayed(mStartOpenVpnRunnable, 1000);
                }
            }
        }
    };
}
