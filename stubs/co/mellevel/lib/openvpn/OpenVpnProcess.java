/*
 * Stand-in for the openvpn executable, which can't be had here. It reads the config it would get
 * on stdin (remote and management lines), resolves the server, then walks the management
 * exchange with the OpenVpnManager stand-in: CONNECTING, the pushed interface (10.8.0.2/24,
 * a default route via 10.8.0.1, DNS), the tun device, then CONNECTED; EXITING when the tun can't
 * be had, the server can't be resolved or it is told to stop. No OpenVPN protocol is spoken.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

public class OpenVpnProcess implements Runnable {
    private final String config;
    private volatile String signal;

    public OpenVpnProcess(Context context, String[] argv, String libDir, String config) {
        this.config = config;
    }

    synchronized void signal(String name) {
        signal = name;
        notifyAll();
    }

    @Override
    public void run() {
        String host = null;
        String path = null;
        for (String line : config.split("\r?\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && parts[0].equals("remote")) {
                host = parts[1];
            } else if (parts.length >= 3 && parts[0].equals("management") && parts[2].equals("unix")) {
                path = parts[1];
            }
        }
        OpenVpnManager manager = null;
        for (int i = 0; i < 30 && manager == null && path != null; i++) {
            manager = OpenVpnManager.accept(path, this);
            if (manager == null) {
                sleep(100);
            }
        }
        if (manager == null) {
            return;
        }
        while (true) {
            manager.onState("CONNECTING");
            Object tun = null;
            try {
                InetAddress.getByName(host);
                manager.onIfconfig("10.8.0.2", "255.255.255.0", 1500, "subnet");
                manager.onRoute("0.0.0.0", "0.0.0.0", "10.8.0.1", "tun0");
                manager.onDns("8.8.8.8");
                tun = manager.onOpenTun();
            } catch (IOException | RuntimeException e) {
                tun = null;
            }
            if (tun == null) {
                manager.onState("EXITING");
                return;
            }
            manager.onState("CONNECTED");
            String got = await();
            close(tun);
            if ("SIGUSR1".equals(got)) {
                manager.onState("RECONNECTING");
                continue;
            }
            manager.onState("EXITING");
            return;
        }
    }

    private synchronized String await() {
        while (signal == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                return "SIGTERM";
            }
        }
        String s = signal;
        signal = null;
        return s;
    }

    private static void close(Object tun) {
        if (tun instanceof Closeable) {
            try {
                ((Closeable) tun).close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
