/*
 * Holds the guard's settings as plain fields: check interval, public image urls, per-host ip lists
 * and proxy nodes, and the failure thresholds for images and proxies. @Keep stops shrinking from
 * removing or renaming them.
 */
package co.mellevel.lib.serverguard;

import androidx.annotation.Keep;
import androidx.collection.ArrayMap;

import co.mellevel.lib.proxy.core.ApiProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Keep
public class AliveModel {
    private static final String TAG = "DNSG-Am";
    /**
     * Seconds; startCheckRound multiplies it by 1000, so 600 means ten minutes between rounds.
     */
    private int interval = 600;

    private List<String> pub_imgs = new ArrayList<>();
    private Map<String, List<String>> ip = new ArrayMap<>(0);

    private int img_th = 1;
    private int pr_th = 1;
    private Map<String, List<ApiProxy>> nodes = new ArrayMap<>(0);

    int getInterval() {
        return interval;
    }

    List<String> getPublicImgs() {
        return pub_imgs;
    }

    public Map<String, List<String>> getIp() {
        return ip;
    }

    public void setNodes(Map<String, List<ApiProxy>> nodes) {
        this.nodes = nodes;
    }

    public Map<String, List<ApiProxy>> getNodes() {
        return this.nodes;
    }

    public int getImg_th() {
        return img_th;
    }

    public int getPr_th() {
        return pr_th;
    }

    /**
     * Removes every null entry from the image list and from each ip list; the nodes map is left as
     * it is.
     */
    public void trim() {
        Set<String> set = Collections.singleton(null);
        pub_imgs.removeAll(set);

        for (List<String> proxy_ips : ip.values()) {
            proxy_ips.removeAll(set);
        }
    }
}
