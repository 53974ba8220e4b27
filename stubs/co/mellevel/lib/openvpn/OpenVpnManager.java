/*
 * Stand-in for the OpenVPN engine's management side (the management thread on the unix socket
 * named in the config), which needs the openvpn executable that can't be had here. It is reached
 * by the OpenVpnProcess stand-in under the management path in place of the socket, answers the
 * engine's requests through the proxy's methods (setLocalIP, addRoute, addDNS, openTun) and
 * reports states through the service's handleStatus("ov", ...) as the management thread does;
 * those methods are called by name, like the engine's callbacks.
 */
package co.mellevel.lib.openvpn;

import android.net.VpnService;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class OpenVpnManager implements Runnable {
    private static final Map<String, OpenVpnManager> listening = new ConcurrentHashMap<>();

    private final VpnService service;
    private final Object proxy;
    private final String path;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile OpenVpnProcess process;

    public OpenVpnManager(VpnService service, Object proxy, boolean plugin) {
        this.service = service;
        this.proxy = proxy;
        this.path = "/data/data/" + service.getPackageName() + "/cache/mgmtsocket";
    }

    /** Opens the management "socket". */
    public boolean prepare() {
        listening.put(path, this);
        return true;
    }

    static OpenVpnManager accept(String path, OpenVpnProcess process) {
        OpenVpnManager manager = listening.get(path);
        if (manager != null) {
            manager.process = process;
        }
        return manager;
    }

    @Override
    public void run() {
        try {
            stopped.await();
        } catch (InterruptedException ignored) {
        }
        listening.remove(path, this);
    }

    /** Asks the engine to exit; true when one was attached. */
    public boolean stop(boolean replace) {
        OpenVpnProcess p = process;
        process = null;
        stopped.countDown();
        if (p != null) {
            p.signal("SIGTERM");
            return true;
        }
        return false;
    }

    public void setNetworkAvailable(boolean available) {
    }

    public void restart(boolean force) {
        OpenVpnProcess p = process;
        if (p != null) {
            p.signal("SIGUSR1");
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    /** A state line from the engine: CONNECTING, RECONNECTING, CONNECTED or EXITING. */
    void onState(String state) {
        int status;
        switch (state) {
            case "CONNECTING":
                status = 2;
                break;
            case "RECONNECTING":
                status = 9;
                break;
            case "CONNECTED":
                status = 8;
                break;
            default:
                status = 0;
                break;
        }
        call(service, "handleStatus", "ov", status);
    }

    /** The engine asks to confirm the pushed interface settings. */
    void onIfconfig(String local, String netmask, int mtu, String topology) {
        call(proxy, "setLocalIP", local, netmask, mtu, topology);
    }

    void onRoute(String dest, String mask, String gateway, String device) {
        call(proxy, "addRoute", dest, mask, gateway, device);
    }

    void onDns(String dns) {
        call(proxy, "addDNS", dns);
    }

    /** The engine needs the tun device; null when it could not be opened. */
    Object onOpenTun() {
        return call(proxy, "openTun");
    }

    private static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length
                        && (args.length == 0 || m.getParameterTypes()[0] == String.class)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }
}
