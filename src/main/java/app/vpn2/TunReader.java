/*
 * Singleton that drains a TUN file descriptor on a background thread. start2 stops any earlier
 * reader, stores the new descriptor and MTU, and starts a thread running run. stop interrupts and
 * joins that thread, closes the descriptor and clears running. The bytes read are not passed on
 * anywhere, because the buffer is cleared after each read.
 */
package app.vpn2;

import app.util.DeviceInfo;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TunReader implements Runnable {
    private static TunReader instance;
    private volatile ParcelFileDescriptor tunFd;
    private static final Object lock = new Object();
    private volatile boolean running = false;
    private Thread thread;
    private int mtu;

    private TunReader() {
    }

    public static TunReader getInstance() {
        if (instance == null) {
            synchronized (TunReader.class) {
                if (instance == null) {
                    instance = new TunReader();
                }
            }
        }

        return instance;
    }

    /**
     * Interrupts, joins, then closes, all under lock, so the descriptor is closed only after the
     * reader thread has ended. tunFd is cleared even if one of these steps throws. With stop
     * false, as when called from start2, running stays true.
     */
    private void stopThread(boolean stop) {
        if (tunFd != null) {
            synchronized (lock) {
                try {
                    thread.interrupt();
                    thread.join();
                    tunFd.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                tunFd = null;
            }
        }

        if (stop) {
            running = false;
        }
    }


    public void start2(ParcelFileDescriptor fd, int mtu) {
        if (tunFd != null) {
            stopThread(false);
        }

        running = true;
        tunFd = fd;
        this.mtu = mtu;

        thread = new Thread(this);
        thread.start();
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        stopThread(true);
    }

    /**
     * Synchronized on the singleton, so a new reader cannot enter run while an older one is still
     * inside it.
     */
    @Override
    public synchronized void run() {
        try {
            if (tunFd == null) {
                return;
            }
            FileInputStream inputStream = new FileInputStream(tunFd.getFileDescriptor());
            // An MTU of 0 or less falls back to a 1500-byte buffer.
            ByteBuffer byteBuffer = ByteBuffer.allocate(mtu <= 0 ? 1500 : mtu);
            while (true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The channel read blocks. Interrupting the thread closes the channel and
                    // throws ClosedByInterruptException, an IOException, which ends the loop
                    // quietly.
                    int length = inputStream.getChannel().read(byteBuffer);
                    byteBuffer.clear();
                    if (length < 0) {
                        break;
                    }
                } else {
                    // Before Android N the loop polls: it reads only when bytes are available and
                    // otherwise sleeps 250 ms, where an interrupt raises InterruptedException.
                    // After each read it checks Thread.interrupted.
                    if (inputStream.available() > 0) {
                        int length = inputStream.read(byteBuffer.array());
                        byteBuffer.clear();
                        if (length < 0 || Thread.interrupted()) {
                            break;
                        }
                    } else {
                        Thread.sleep(250);
                    }
                }
            }
        } catch (InterruptedException | IOException ignore) {
        } catch (Throwable e) {
            // Other failures are reported. Either way run returns and the thread ends.
            DeviceInfo.reportError(e);
        }
    }
}
