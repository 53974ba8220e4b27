package app.dns.fetch;

import app.dns.DgaResolver;
import app.dns.DnsMessageCodec;
import app.dns.DnsResultListener;
import app.dns.StatReporter;
import app.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.Prioritized;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up one domain's CNAME over plain UDP DNS. It reports failure through onError, or hands
 * success to DgaResolver.resolveCname. When a listener is given, onFinish always follows.
 */
public class Do53FetchRunnable implements Runnable, Prioritized {
    private final Context context;
    private final String domain;
    private final DnsResultListener listener;
    private DatagramSocket socket;

    public Do53FetchRunnable(Context context, String domain, DnsResultListener listener) {
        this.context = context;
        this.domain = domain;
        this.listener = listener;
    }

    @Override
    public void run() {
        fetchCname(domain, listener);
    }

    @Override
    public int getPriority() {
        return Priority.HIGH.ordinal();
    }

    private void fetchCname(String domain, DnsResultListener listener) {
        String dnsServer = DgaResolver.getDnsServer(this.context);
        String cname = "";
        String errMsg = "";
        long start = 0L;
        try {
            StatReporter.report(context, "do53_start", domain);
            socket = new DatagramSocket();
            // Caps the wait in receive at 1500 ms. A timeout lands in the catch as
            // SocketTimeoutException and is logged at debug level only.
            socket.setSoTimeout(1500);
            byte[] sendData = DnsMessageCodec.encodeQuery(domain, 1);
            InetAddress dnsAddress = InetAddress.getByName(dnsServer);
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, dnsAddress, DgaResolver.getDnsPort(this.context));

            Logger.debug("TAG_Do53FetchRunnable", "Sent DNS UDP request(%s) to DNS server(%s)", domain, dnsServer);
            // Timing starts just before send, so cost_time covers the round trip plus decoding and
            // parsing. It excludes socket setup and server name lookup.
            start = System.currentTimeMillis();
            socket.send(sendPacket);

            // A reply longer than 1024 bytes is cut to this buffer.
            byte[] receiveData = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            socket.receive(receivePacket);

            String response = DnsMessageCodec.decode(receiveData);
            Logger.debug("TAG_Do53FetchRunnable", "Received (%s) response: %s", domain, response);
            if (!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                JSONArray answer = json.optJSONArray("Answer");
                if (answer != null) {
                    for (int i = 0; i < answer.length(); i++) {
                        JSONObject record = answer.optJSONObject(i);
                        if (record == null) continue;
                        int type = record.optInt("type");
                        // record type 5 is a CNAME
                        if (type == 5) {
                            // The first non-empty CNAME wins. An empty data field keeps the scan
                            // going.
                            cname = record.optString("data");
                            if (!TextUtils.isEmpty(cname)) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Can be null for an exception without a message. It is passed on as is.
            errMsg = e.getMessage();
            if (e instanceof SocketTimeoutException) {
                Logger.debug("TAG_Do53FetchRunnable", "Get (%s) DNS timeout", domain);
            } else {
                Logger.error("TAG_Do53FetchRunnable", "Get (%s) DNS exception: %s", domain, e.getMessage());
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
            Map<String, String> params = new HashMap<>(4, 1.0F);
            params.put("dns_server", dnsServer);
            // An empty cname covers both exceptions and replies with no CNAME answer. The latter
            // report an empty err_msg.
            if (TextUtils.isEmpty(cname)) {
                Logger.debug("TAG_Do53FetchRunnable", "onFetchFailed>>key=" + domain);
                params.put("err_msg", errMsg);
                StatReporter.reportWithExtras(context, "do53_fail", domain, params);
                if (listener != null) {
                    listener.onError(domain, errMsg);
                }
            } else {
                Logger.debug("TAG_Do53FetchRunnable", "onFetchSuccessful>>\nkey:%s -> CNAME=%s", domain, cname);
                // Reaching success means send ran, so start is set here.
                params.put("cost_time", String.valueOf(System.currentTimeMillis() - start));
                StatReporter.reportWithExtras(context, "do53_succ", domain, params);
                if (listener != null) {
                    DgaResolver.resolveCname(this.context, domain, cname, listener);
                }
            }
            // Runs on every path, so the fetcher's finish count advances once per runnable.
            if (listener != null) listener.onFinish();
        }
    }
}
