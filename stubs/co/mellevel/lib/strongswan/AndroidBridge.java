/*
 * Stand-in for strongSwan's charon daemon in libandroidbridge.so, which can't be had here. It takes
 * the natives of CharonVpnServiceProxy: it reads the connection settings, resolves the server,
 * brings the tunnel up through the proxy's BuilderAdapter (a virtual IP, DNS and a default route
 * on the platform VpnService.Builder) and reports the child SA up, or the error, through
 * updateStatus, as charon does. No IKE is spoken. Like the native bridge it calls those Java
 * methods by name.
 */
package co.mellevel.lib.strongswan;

import android.os.ParcelFileDescriptor;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class AndroidBridge {
    /** Charon's states, as CharonVpnServiceProxy numbers them. */
    static final int STATE_CHILD_SA_UP = 1;
    static final int STATE_LOOKUP_ERROR = 5;
    static final int STATE_GENERIC_ERROR = 8;
    static final String VIRTUAL_IP = "10.11.0.2";

    private static final Map<Object, Session> sessions = new HashMap<>();

    private static final class Session {
        Object builder;
        String logFile;
        Thread worker;
        int fd = -1;
    }

    private AndroidBridge() {
    }

    static synchronized boolean initializeCharon(Object proxy, Object builder,
                                                 String logFile, int logLevel, String libDir) {
        Session s = new Session();
        s.builder = builder;
        s.logFile = logFile;
        sessions.put(proxy, s);
        log(s, "charon started, log level " + logLevel);
        return true;
    }

    static void deinitializeCharon(Object proxy) {
        Session s;
        synchronized (AndroidBridge.class) {
            s = sessions.remove(proxy);
        }
        if (s == null) {
            return;
        }
        if (s.worker != null) {
            s.worker.interrupt();
        }
        if (s.fd >= 0) {
            try {
                ParcelFileDescriptor.adoptFd(s.fd).close();
            } catch (IOException | RuntimeException | LinkageError ignored) {
                // a descriptor the platform can't adopt is left to the process
            }
            s.fd = -1;
        }
        log(s, "charon stopped");
    }

    static void initiate(Object proxy, String config) {
        Session s;
        synchronized (AndroidBridge.class) {
            s = sessions.get(proxy);
        }
        if (s == null) {
            call(proxy, "updateStatus", STATE_GENERIC_ERROR);
            return;
        }
        Map<String, String> settings = parse(config);
        s.worker = new Thread(() -> {
            String server = settings.get("connection.server");
            try {
                InetAddress.getByName(server);
            } catch (UnknownHostException | RuntimeException e) {
                log(s, "lookup of " + server + " failed");
                call(proxy, "updateStatus", STATE_LOOKUP_ERROR);
                return;
            }
            call(s.builder, "addAddress", VIRTUAL_IP, 32);
            call(s.builder, "addDnsServer", "8.8.8.8");
            call(s.builder, "addRoute", "0.0.0.0", 0);
            call(s.builder, "setMtu", 1400);
            int fd = (Integer) call(s.builder, "establish");
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (fd < 0) {
                log(s, "establishing the tunnel failed");
                call(proxy, "updateStatus", STATE_GENERIC_ERROR);
                return;
            }
            s.fd = fd;
            log(s, "CHILD_SA up with " + server + ":" + settings.get("connection.port"));
            call(proxy, "updateStatus", STATE_CHILD_SA_UP);
        }, "charon");
        s.worker.start();
    }

    /** Calls a Java method by name and argument count, as JNI does. */
    private static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    /** Reads the "key = value" lines ConfigWriter writes. */
    private static Map<String, String> parse(String config) {
        Map<String, String> map = new HashMap<>();
        for (String line : config.split("\n")) {
            int eq = line.indexOf(" = ");
            if (eq <= 0) {
                continue;
            }
            String value = line.substring(eq + 3);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            map.put(line.substring(0, eq), value);
        }
        return map;
    }

    private static void log(Session s, String line) {
        if (s.logFile == null) {
            return;
        }
        try (FileWriter w = new FileWriter(s.logFile, true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
        }
    }
}
