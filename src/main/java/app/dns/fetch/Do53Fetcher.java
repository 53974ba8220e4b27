package app.dns.fetch;

import app.dns.DgaResolver;
import app.dns.DnsListeners;
import app.dns.DnsResultListener;
import app.dns.next.NextFetchTask;
import app.util.Logger;
import app.vpn.UrlEngine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.proxy.core.ProxyManager;
import co.mellevel.lib.proxy.core.ProxyTask;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts one Do53FetchRunnable per proxy in ProxyManager.dnsProxies. It hands the rebuilt proxies
 * to UrlEngine either when all have finished or when the 1500 ms timeout fires.
 */
public class Do53Fetcher extends ProxyTask {
    private final Context context;

    private final CopyOnWriteArrayList<ApiProxy> results = new CopyOnWriteArrayList<>();
    private final AtomicInteger pendingCount = new AtomicInteger();
    /**
     * Taken at construction and compared with the finish count. The list must keep this size until
     * execute runs, or onFinish never reaches it.
     */
    private final int totalCount;
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // message 1000: stop waiting and hand over what has been resolved so far
            if (msg.what == 1000) {
                complete();
                UrlEngine.addProxyList(context, results);
                return true;
            }
            return false;
        }
    });
    private final DnsResultListener fetchListener = new DnsResultListener() {
        @Override
        public void onResult(String key, String host, String ini, String cert, int port, String hhst) {
            // Only a non-empty host or hhst yields a proxy. Each empty field falls back to the
            // configured proxy's value, and a negative port keeps its port.
            if (!TextUtils.isEmpty(host) || !TextUtils.isEmpty(hhst))
                for (ApiProxy proxy : ProxyManager.dnsProxies) {
                    if (key.equals(proxy.getDga())) {
                        ApiProxy newProxy = DgaResolver.buildProxy(proxy, key, host, ini, cert, port, hhst, 3);
                        // Deduplicates by ApiProxy equality, so repeated answers add no copies.
                        if (!results.contains(newProxy)) {
                            results.add(newProxy);
                        }
                        // Only the first proxy whose dga equals key is used.
                        break;
                    }
                }
        }

        @Override
        public void onError(String key, String msg) {
            // Failures go only to DnsListeners and add nothing to results.
            DnsListeners.reportResult(this, key, msg);
        }

        @Override
        public void onFinish() {
            // Counts finishes, not successes. With totalCount 3, the third onFinish hands over
            // results however many succeeded.
            pendingCount.getAndIncrement();
            if (pendingCount.get() == totalCount) {
                // Drops the pending message 1000 so the timeout path does not hand results over a
                // second time.
                handler.removeCallbacksAndMessages(null);
                UrlEngine.addProxyList(context, results);

                StringBuilder builder = new StringBuilder();
                builder.append(totalCount).append(" Do53 requests all Finished, result:");
                for (ApiProxy proxy : results) {
                    builder.append("\n").append(proxy.getProxy());
                }
                Logger.debug("TAG_Do53Fetcher", builder.toString());

                complete();
            }
        }
    };

    public Do53Fetcher(Context context) {
        this.context = context;
        List<ApiProxy> dnsProxies = ProxyManager.dnsProxies;
        totalCount = dnsProxies.size();
    }

    @Override
    protected void execute(CompleteCallback callback) {
        List<ApiProxy> dnsProxies = ProxyManager.dnsProxies;
        Logger.debug("TAG_Do53Fetcher", "Do53 fetch: ------>totalCount=%d\n%s", totalCount, dnsProxies);

        // With an empty proxy list no onFinish arrives, so this timeout is the only hand-over,
        // with an empty list.
        handler.sendEmptyMessageDelayed(1000, 1500L);
        for (ApiProxy proxy : dnsProxies) {
            PriorityExecutor.getInstance().execute(new Do53FetchRunnable(context, proxy.getDga(), fetchListener));
        }
    }

    @Override
    public ProxyTask getNextTask() {
        return new NextFetchTask(context);
    }
}
