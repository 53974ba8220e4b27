/*
 * Receives data bytes; CommandSender attaches one to each SsrSocketClient session it starts.
 */
package app.vpn2;

public interface Listener {
    void onData(byte[] data);//数据回调
}
