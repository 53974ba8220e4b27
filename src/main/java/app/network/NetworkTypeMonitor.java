/*
 * Keeps a cached, process-wide view of whether the device is online, whether the active network is
 * Wi-Fi, and a type label such as "WiFi" or "others". A lazily built singleton registers a
 * connectivity receiver. Each broadcast recomputes all three values from ConnectivityManager,
 * marks them resolved, logs network switches as a stat event and hands the label to the callback
 * from ConfigStore. Until the first broadcast arrives, the three query methods ask the system
 * themselves and cache what they find.
 */
package app.network;

import app.settings.ConfigStore;
import settings.SettingsListener;
import app.util.DeviceInfo;
import app.util.Logger;
import app.util2.BroadcastUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import co.mellevel.lib.stat.StatAgent;

public class NetworkTypeMonitor {

    private volatile boolean wifi = false; // wifi是否已连接
    /**
     * Starts true, so the cache shortcut in isConnected also needs checked. A failed lookup also
     * leaves it true, which treats an unknown state as online.
     */
    private volatile boolean connected = true; // 当前网络是否已连接
    private volatile String networkType = "others";
    /**
     * Nothing in this class resets this flag or the two below it to false once they are set.
     */
    private volatile boolean checked = false;
    private volatile boolean wifiChecked = false;
    private volatile boolean typeResolved = false;
    /**
     * Because -1 matches no connected type, the first report is labelled "gw" even for Wi-Fi:
     * lastType -1 against ntype 1 is a type change, and lastType is not 1.
     */
    private int lastType = -1; // -1初始状态;0:下流量;1:wifi
    private String lastNetName = ""; // 当前连接的wifi,移动网络名
    private static NetworkTypeMonitor instance;

    /**
     * A null context registers nothing. Since init keeps the first instance, later calls with a
     * real context cannot register a receiver either.
     */
    private NetworkTypeMonitor(Context context) {
        if (context == null) return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastUtil.register(context.getApplicationContext(), new ConnectivityReceiver(), intentFilter);
    }

    public static NetworkTypeMonitor getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * Double-checked creation. The inner test under the class lock stops two racing threads from
     * each building an instance and registering its own receiver.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (NetworkTypeMonitor.class) {
                if (instance == null) {
                    instance = new NetworkTypeMonitor(context);
                }
            }
        }
    }

    /**
     * A type change gives "wg" when the previous type was Wi-Fi (1) and "gw" otherwise. The same
     * type with two different, non-empty names gives "ww" on Wi-Fi and "gg" on any other type.
     * Anything else sends no event. Example: lastType 1 and ntype 0 give "wg".
     */
    private void reportNetworkChange(NetworkInfo info, Context context) {
        // ntype = 0 移动网络 ;1 wifi
        int ntype = info.getType();
        String strNetName = DeviceInfo.getNetworkName(context);
        Logger.debug("network_stat", "ntype = " + ntype + "     strNetName= " + strNetName);
        String strDiff = "";
        if (ntype != lastType) {
            if (lastType == 1) {
                // wifi-->移动
                strDiff = "wg";
            } else {
                // 移动-wifi
                strDiff = "gw";
            }
        } else if (!TextUtils.isEmpty(strNetName) && !TextUtils.isEmpty(lastNetName)
                && !strNetName.equals(lastNetName)) {
            //移动-移动
            if (ntype == ConnectivityManager.TYPE_WIFI) {
                //wifi-wifi
                strDiff = "ww";
            } else {
                strDiff = "gg";
            }
        }
        if (!TextUtils.isEmpty(strDiff)) {
            StatAgent.onEvent(context, "vpn_network_change", "type", strDiff);
            Logger.debug("network_stat", "strDiff = " + strDiff);
        }
        // Updated even when no event was sent, so the next report compares against this network.
        lastType = ntype;
        lastNetName = strNetName;
    }

    /**
     * Computed only on the first call. After that the cached label is returned, and only the
     * receiver changes it.
     */
    public String resolveNetworkType(Context context) {
        if (typeResolved) {
            return networkType;
        }
        typeResolved = true;

        if (!isConnected(context)) {
            networkType = "others";
        } else if (isWifiConnected(context)) {
            networkType = "WiFi";
        } else {
            networkType = DeviceInfo.getNetworkGeneration(context);
        }
        return networkType;
    }

    /**
     * A cached true returns at once, but a false is looked up again on each call. An exception
     * thrown after checked is set leaves true cached.
     */
    public boolean isConnected(Context context) {
        if (checked && connected) return true;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                connected = false;
            } else {
                checked = true;
                NetworkInfo active = connectivityManager.getActiveNetworkInfo();
                connected = (active != null && active.isConnected());
            }
        } catch (Throwable ignore) {
            connected = true;
        }
        return connected;
    }

    /**
     * Both outcomes are cached. Because wifiChecked is set before the lookup, an exception there
     * fixes the answer at false until a broadcast arrives.
     */
    public boolean isWifiConnected(Context context) {
        if (wifiChecked) return wifi;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                wifi = false;
            } else {
                wifiChecked = true;
                NetworkInfo active = connectivityManager.getActiveNetworkInfo();
                wifi = (active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI);
            }
        } catch (Throwable ignore) {
            wifi = false;
        }
        return wifi;
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                checked = true;
                wifiChecked = true;
                typeResolved = true;

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                SettingsListener callback = ConfigStore.INSTANCE.getCallback();
                if (connectivityManager == null) {
                    networkType = "others";
                    wifi = false;
                    connected = false;
                    if (callback != null) callback.onNetworkTypeChanged(networkType);
                    return;
                }

                try {
                    NetworkInfo active = connectivityManager.getActiveNetworkInfo();
                    if (active != null && active.isConnected()) {
                        connected = true;
                        if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                            wifi = true;
                            networkType = "WiFi";
                        } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                            wifi = false;
                            networkType = DeviceInfo.getNetworkGeneration(context);
                        } else {
                            wifi = false;
                            networkType = "others";
                        }
                    } else {
                        networkType = "others";
                        wifi = false;
                        connected = false;
                    }

                    // Disconnects skip the report, so Wi-Fi, then offline, then the same Wi-Fi
                    // again sends no event, since type and name both match.
                    if (null != active && active.isConnected()) {
                        reportNetworkChange(active, context);
                    }
                } catch (SecurityException e) {
                    networkType = "others";
                    wifi = false;
                    connected = true;
                } finally {
                    if (callback != null) callback.onNetworkTypeChanged(networkType);
                }
            }
        }
    }
}
