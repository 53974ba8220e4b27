/*
 * Stand-in for the WireGuard tunnel engine (wireguard-go behind the tunnel manager), which can't be
 * had here. start() brings the tunnel up through the service's VpnService.Builder (a virtual IP,
 * DNS and a default route) and reports 14 (connected) or 15 (failed) through
 * ACVpnService.handleStatus, as the engine does. No WireGuard handshake is made. Like the native
 * engine it reaches the service's methods by name (createVpnBuilder, handleStatus).
 */
package wireguard;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;

import android.net.VpnService;

import java.io.Serializable;
import java.lang.reflect.Field;

public class WireGuardTunnel {
    public static final String VIRTUAL_IP = "10.12.0.2";

    private final VpnService service;
    private volatile ParcelFileDescriptor tun;
    private volatile Thread worker;

    public WireGuardTunnel(VpnService service) {
        this.service = service;
    }

    /** port is the project's Port; its host field names the server. */
    public synchronized void start(Serializable port) {
        stopTun();
        worker = new Thread(() -> {
            try {
                Field host = port.getClass().getField("host");
                InetAddress.getByName((String) host.get(port));
                VpnService.Builder builder = (VpnService.Builder) service.getClass().getMethod("createVpnBuilder").invoke(service);
                builder.addAddress(VIRTUAL_IP, 32);
                builder.addDnsServer("1.1.1.1");
                builder.addRoute("0.0.0.0", 0);
                builder.setMtu(1420);
                ParcelFileDescriptor pfd = builder.establish();
                if (Thread.currentThread().isInterrupted()) {
                    closeQuietly(pfd);
                    return;
                }
                if (pfd == null) {
                    handleStatus(15);
                    return;
                }
                tun = pfd;
                handleStatus(14);
            } catch (Exception e) {
                handleStatus(15);
            }
        }, "wg-tunnel");
        worker.start();
    }

    public synchronized void stop() {
        boolean wasUp = tun != null;
        stopTun();
        if (wasUp) {
            handleStatus(0);
        }
    }

    private void handleStatus(int status) {
        try {
            service.getClass().getMethod("handleStatus", String.class, int.class).invoke(service, "wg", status);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stopTun() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        closeQuietly(tun);
        tun = null;
    }

    private static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
