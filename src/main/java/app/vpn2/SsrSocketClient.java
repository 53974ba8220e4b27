/*
 * Runs a raw TCP client whose work is split across threads: a connect thread opens the streams, a
 * read thread pulls incoming bytes and a handler thread performs writes, while the main looper
 * applies the state changes the other threads report. The threads talk through Message codes: 2
 * connected, 3 disconnected, 4 connect failed and 5 data received on the main handler, and 6 send
 * on the handler thread. connect must be called before send, since it creates the handler thread
 * that carries writes. Received data reaches the listener on the main thread.
 */
package app.vpn2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.util.DeviceInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SsrSocketClient {
    public Socket socket;

    /**
     * Idle allows a new connect and blocks writes; connecting and connected both allow writes.
     */
    private final int idleState = 1;
    private final int connectingState = 2;
    private final int connectedState = 3;

    private int state = idleState;

    private ConnectThread connectThread;
    private ReadThread readThread;
    private HandlerThread handlerThread;
    private Handler handler;
    private OutputStream output;
    private InputStream input;
    private Listener listener;

    private String host;
    private int port;
    private byte[] pendingData;

    /**
     * Opens the socket right away on the calling thread, so this constructor blocks on the
     * network. If that fails, socket stays null and ConnectThread opens one to the host and port
     * later given to connect.
     */
    public SsrSocketClient(final String host, final int port) {
        try {
            this.socket = new Socket(host, port);
            this.socket.setTcpNoDelay(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new looper thread whose handler performs socket writes in message order,
     * away from the threads that ask for them.
     */
    private void startHandlerThread() {
        handlerThread = new HandlerThread("handler_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 6: // send data
                        byte[] data = (byte[]) msg.obj;
                        writeSocket(data);
                        break;
                }
            }
        };
    }

    /**
     * Writes are dropped without notice when no output stream exists or the state is idle; a write
     * failure is reported but does not change the state.
     */
    private void writeSocket(byte[] data) {
        if (output != null && state != idleState) {
            try {
                Log.d("inno_ssr", "send socket");
                output.write(data);
                output.flush();
            } catch (Exception e) {
                Log.d("inno_ssr", "wirtemsg excption");
                DeviceInfo.reportError(e);
            }
        }
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The read thread starts only after the main looper has marked the connection as
                // connected.
                case 2: // connected
                    state = connectedState;
                    readThread = new ReadThread();
                    readThread.start();
                    break;

                case 4: // connect failed
                    state = idleState;
                    break;

                // Sent by the read thread on end of stream, or on a read error not caused by a
                // stop request; closeConnection then tears everything down.
                case 3: // disconnected
                    state = idleState;
                    closeConnection();
                    break;

                case 5: // data received
                    if (listener != null) {
                        byte[] result = (byte[]) msg.obj;
                        listener.onData(result);
                    }
                    break;
            }

        }
    };

    /**
     * The read thread is told to stop before the socket is closed, so the read error caused by the
     * close posts no second disconnect; closing the socket is what ends the blocking read.
     */
    public void closeConnection() {
        Log.d("inno_ssr", "closeConnection");
        if (readThread != null) {
            readThread.requestStop();
            readThread = null;
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }
        socket = null;
        output = null;
        input = null;

        state = idleState;
    }

    /**
     * Data is queued for the handler thread, so send returns before the write happens; it is
     * dropped when the socket is null.
     */
    public void send(byte[] data) {
        if (socket == null) {
            Log.d("inno_ssr", "send socket mSocket == null");
            return;
        }

        Message message = new Message();
        message.what = 6;
        message.obj = data;
        handler.sendMessage(message);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The target and first payload are stored before the state check, so a call while a connection
     * is in progress or up replaces them but starts no new connection.
     */
    public  void connect(String host, int port, byte[] data) {
        startHandlerThread();
        this.host = host;
        this.port = port;
        this.pendingData = data;

        if (state != idleState) {
            return;
        }

        state = connectingState;
        connectThread = new ConnectThread();
        connectThread.start();
    }

    class ReadThread extends Thread{

        private volatile boolean stopRequested = false;


        public ReadThread(){}

        void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            // Reads up to 1024 bytes at a time and posts an exactly sized copy of each chunk, so a
            // 300-byte read yields a 300-byte array.
            byte[] readBuffer = new byte[1024];
            int count = 0;
            Log.d("inno_ssr", "tcp connected");
            // A stop ends a blocking read because closeConnection closes the socket. On EOF or a
            // read error the streams and socket are closed here.
            while (!stopRequested) {
                if (input == null) {
                    break;
                }
                try {

                    count = input.read(readBuffer);
                    if (count != -1) {
                        byte[] result = new byte[count];
                        System.arraycopy(readBuffer, 0, result, 0, count);
                        Log.d("inno_ssr", "receive suc sss=" + CommandSender.toHex(result));

                        Message message = new Message();
                        message.what = 5;
                        message.obj = result;
                        mainHandler.sendMessage(message);
                    } else {
                        Log.d("inno_ssr", "count == -1 && closed");
                        mainHandler.sendEmptyMessage(3);
                        break;
                    }

                } catch (Exception e) {
                    Log.d("inno_ssr", "mInStream read Exception");
                    if (!stopRequested) {
                        mainHandler.sendEmptyMessage(3);
                    }
                    break;
                }
            }


            if (!stopRequested) {
                try {
                    if (output != null) {
                        output.close();
                        output = null;
                    }

                    if (input != null) {
                        input.close();
                        input = null;
                    }

                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }

                } catch (Exception e) {
                    DeviceInfo.reportError(e);
                }
            }
        }
    }

    class ConnectThread extends Thread {
        @Override
        public void run() {
            // If the constructor failed to open a socket, one is opened here to the host and port
            // stored by connect.
            try {
                if (socket == null) {
                    socket = new Socket(host, port);
                }

                output = socket.getOutputStream();
                input = socket.getInputStream();
                Log.d("inno_ssr", "create inoutstream");
            } catch (Exception e) {
                DeviceInfo.reportError(e);
                mainHandler.sendEmptyMessage(4);
                return;
            }

            // The pending payload is written from this thread right after the connected message is
            // posted. The state is then connecting or connected, unless the connection was closed
            // in between, so writeSocket accepts it.
            mainHandler.sendEmptyMessage(2);
            if (pendingData != null && pendingData.length > 0) {
                writeSocket(pendingData);
            }
        }
    }
}
