/*
 * Lazily created singleton that loads proxy config through ProxyUtil into the shared static
 * dnsProxies and dohProxies lists, then starts one fetch task. A Do53 task is chosen when any DNS
 * proxy exists, and a DoH task only when there are none. initialized turns true only when a task
 * was queued.
 */
package co.mellevel.lib.proxy.core;

import android.content.Context;

import app.dns.fetch.Do53Fetcher;
import app.dns.next.NextFetchTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 代理管理器类
 */
public class ProxyManager {

    /*************************************************************
     * 单例模式
     *************************************************************/
    private static volatile ProxyManager instance = null;
    private volatile boolean initialized;
    /**
     * Raw list; each entry is cast to ProxyTask when started.
     */
    private static final List pendingTasks = new ArrayList();
    /**
     * Filled by ProxyUtil and never cleared by initialize, so a repeat call appends only entries
     * not equal to existing ones.
     */
    public static final List<ApiProxy> dnsProxies = new ArrayList<>();
    public static final List<ApiProxy> dohProxies = new ArrayList<>();

    private ProxyManager() {
    }

    /**
     * Double-checked locking; the volatile instance makes sure other threads see a fully built
     * object.
     */
    public static ProxyManager getInstance() {
        if (instance == null) {
            synchronized (ProxyManager.class) {
                if (instance == null) {
                    instance = new ProxyManager();
                }
            }
        }
        return instance;
    }

    public void initialize(Context context) {
        ProxyUtil.loadProxies(context);
        pendingTasks.clear();
        if (!dnsProxies.isEmpty()) {
            pendingTasks.add(new Do53Fetcher(context));
        } else if (!dohProxies.isEmpty()) {
            pendingTasks.add(new NextFetchTask(context));
        }
        // If both lists are empty, no task runs and initialized keeps its earlier value.
        if (!pendingTasks.isEmpty()) {
            this.initialized = true;
            for (Object obj : pendingTasks) {
                ((ProxyTask) obj).start();
            }
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }
}
