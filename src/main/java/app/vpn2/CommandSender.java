/*
 * Builds and sends small byte commands. buildCommand frames a payload plus text as an uppercase
 * hex string, parseReceived cuts a length-prefixed payload out of received bytes and keeps a copy
 * in the static lastPayload, and sendUdp fires one datagram. Each instance owns at most one
 * SsrSocketClient session. The first send only starts it on the PriorityExecutor, later sends go
 * through it, and close drops it so that the next send starts a new one.
 */
package app.vpn2;

import android.util.Log;

import co.mellevel.lib.stat.executor.PriorityExecutor;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class CommandSender {
    private static byte[] lastPayload;
    SsrSocketClient session = null;

    /**
     * Writes two uppercase hex digits per byte, so {0x0A, (byte) 0xFF} becomes "0AFF". A null
     * array throws IllegalArgumentException.
     */
    public static final String toHex(byte[] b)//二进制转字符串
    {
        String ret = "";
        if (b == null) {
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        }

        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex;
        }

        return ret.toUpperCase();
    }

    public static void clearLastPayload() {
        lastPayload = null;
    }

    public static String buildCommand(byte[] payloadData, String str) {//打包bytes，格式为 [length:1bytes] [payloadData:nbytes] [str bytes]
        // getBytes() here uses the platform default charset.
        byte[] strBytes = str.getBytes();
        byte[] sendBuff = new byte[1 + payloadData.length + strBytes.length];

        // The first byte holds the total frame length, itself included, cast to byte so that only
        // its low 8 bits are kept. A 3-byte payload with "ab" gives 1 + 3 + 2 = 6.
        sendBuff[0] = (byte) (1 + payloadData.length + strBytes.length);

        System.arraycopy(payloadData, 0, sendBuff, 1, payloadData.length);
        System.arraycopy(strBytes, 0, sendBuff, 1 + payloadData.length, strBytes.length);

        Log.d("inno_ssr", "all cmd = " + toHex(sendBuff));

        return toHex(sendBuff);
    }

    public static byte[] getLastPayload() {
        return lastPayload;
    }

    public static byte[] parseReceived(byte[] all) {//接收payload bytes
        // Byte 3 is read as an unsigned value, so the array size is 1 to 256.
        byte[] payloadData = new byte[(all[3] & 0xff) + 1];

        // Copying starts at index 3, so the length byte itself becomes payloadData[0]; for
        // example, all[3] = 2 copies all[3..5]. The input must hold at least 4 + all[3] bytes, or
        // arraycopy throws.
        System.arraycopy(all, 3, payloadData, 0, payloadData.length);

        lastPayload = null;
        // lastPayload gets its own copy, so later changes to the returned array do not reach it.
        lastPayload = new byte[payloadData.length];

        System.arraycopy(payloadData, 0, lastPayload, 0, payloadData.length);

        Log.d("inno_ssr", "receive suc sss=" + CommandSender.toHex(payloadData));

        return payloadData;
    }

    public static int getPayloadLength(byte[] lengthData) {
        // Reads index 2 as an unsigned value, from 0 to 255.
        return lengthData[2] & 0xff;
    }

    private void startSession(String dst, int dstPort, Listener listener, byte[] pwd) {//连接&发送
        session = new SsrSocketClient(dst, dstPort);
        session.setListener(listener);
        // The listener is attached before connect is called. The bytes handed to send arrive here
        // as the pwd argument.
        session.connect(dst, dstPort, pwd);
    }

    public static boolean sendUdp(final String ip, final int dstPort, final byte[] buff) {
        // Runs on a new thread and returns true at once, whatever the outcome. Failures in open,
        // connect and write are swallowed, and the channel is closed afterwards if it was opened.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InetSocketAddress inetSocketAddress = new InetSocketAddress(ip, dstPort);
                DatagramChannel datagramChannel = null;
                try {
                    datagramChannel = DatagramChannel.open();
                    datagramChannel.configureBlocking(false);
                    datagramChannel.connect(inetSocketAddress);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(buff);
                    datagramChannel.write(byteBuffer);
                } catch (Throwable e) {

                }

                if (datagramChannel != null) {
                    try {
                        datagramChannel.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();


        return true;
    }

    public void send(final byte[] payload, final String dst, final int dstPort, Listener listener) {
        if (session == null) {//异步启动
            // When there is no session yet, the payload only starts the session (as its pwd) and
            // this call returns without calling session.send. startSession assigns session later,
            // on the executor thread.
            PriorityExecutor.getInstance().execute(() -> startSession(dst, dstPort, listener, payload));
            return;
        }

        session.send(payload);//发送
    }

    public void close() {
        if (session != null) {
            session.closeConnection();
        }

        // Cleared so that the next send starts a fresh session.
        session = null;
    }

}
