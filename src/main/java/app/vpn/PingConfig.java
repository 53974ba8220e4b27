/*
 * Loads ping remapping tables from the "test_ping_config" remote config, trying the online copy
 * first and then the offline one. It uses those tables to map a measured ping onto a weighted
 * value. Each of four groups (ipsec, ov TCP, ov UDP, ov plugin) has a list of original thresholds
 * and a list of weighted values. Both lists are filled once in the constructor and are only read
 * afterwards. A getter finds the last threshold not above the ping and returns the weighted value
 * at the same sorted position. It returns the ping unchanged when the tables cannot answer.
 */
package app.vpn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.RemoteConfigManager;

public class PingConfig {
    /**
     * Raw lists holding Integer values. After both are sorted ascending, each original list pairs
     * by index with its weighted list, so the pairing follows rank rather than position in the
     * JSON.
     */
    private List ipsecOriginalPings = new ArrayList();
    private List ipsecWeightedPings = new ArrayList();
    private List ovTcpOriginalPings = new ArrayList();
    private List ovTcpWeightedPings = new ArrayList();
    private List ovUdpOriginalPings = new ArrayList();
    private List ovUdpWeightedPings = new ArrayList();
    private List ovPluginOriginalPings = new ArrayList();
    private List ovPluginWeightedPings = new ArrayList();

    public PingConfig() {
        loadConfig();
    }

    /**
     * Runs only from the constructor, so later remote config changes need a new PingConfig. A
     * missing key leaves that list as it was, which is empty at construction. A present array
     * replaces the list.
     */
    private void loadConfig() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("test_ping_config");
        if (config == null) {
            config = RemoteConfigManager.getInstance().getOfflineJson("test_ping_config");
        }

        if (config != null) {
            int ping;
            // optInt returns 0 for an entry that is not a number, so such entries are kept as 0.
            // The ping >= 0 check drops negative entries.
            JSONArray array = config.optJSONArray("ipsec_original_pings");
            if (array != null) {
                ipsecOriginalPings.clear();
                for (int i = 0; i < array.length(); i++) {
                    ping = array.optInt(i);
                    if (ping >= 0) {
                        ipsecOriginalPings.add(ping);
                    }
                }
                // The getters need this sort: they treat index 0 as the minimum and the last
                // element as the maximum, and they stop scanning at the first larger threshold.
                Collections.sort(ipsecOriginalPings);
            }

            array = config.optJSONArray("ipsec_weighted_pings");
            if (array != null) {
                ipsecWeightedPings.clear();
                for (int i = 0; i < array.length(); i++) {
                    ping = array.optInt(i);
                    if (ping >= 0) {
                        ipsecWeightedPings.add(ping);
                    }
                }
                // The weighted list is sorted on its own, not reordered together with the original
                // list. For example, weighted [80, 50] becomes [50, 80] before pairing.
                Collections.sort(ipsecWeightedPings);
            }

            array = config.optJSONArray("ov_tcp_original_pings");
            if (array != null) {
                ovTcpOriginalPings.clear();
                for (int i = 0; i < array.length(); i++) {
                    ping = array.optInt(i);
                    if (ping >= 0) {
                        ovTcpOriginalPings.add(ping);
                    }
                }
                Collections.sort(ovTcpOriginalPings);
            }

            array = config.optJSONArray("ov_tcp_weighted_pings");
            if (array != null) {
                ovTcpWeightedPings.clear();
                for (int i = 0; i < array.length(); i++) {
                    ping = array.optInt(i);
                    if (ping >= 0) {
                        ovTcpWeightedPings.add(ping);
                    }
                }
                Collections.sort(ovTcpWeightedPings);
            }

            array = config.optJSONArray("ov_udp_original_pings");
            if (array != null) {
                ovUdpOriginalPings.clear();
                for (int i = 0; i < array.length(); i++) {
                    ping = array.optInt(i);
                    if (ping >= 0) {
                        ovUdpOriginalPings.add(ping);
                    }
                }
                Collections.sort(ovUdpOriginalPings);
            }

            array = config.optJSONArray("ov_udp_weighted_pings");
            if (array != null) {
                ovUdpWeightedPings.clear();
                for (int i = 0; i < array.length(); i++) {
                    ping = array.optInt(i);
                    if (ping >= 0) {
                        ovUdpWeightedPings.add(ping);
                    }
                }
                Collections.sort(ovUdpWeightedPings);
            }

            array = config.optJSONArray("ov_plugin_original_pings");
            if (array != null) {
                ovPluginOriginalPings.clear();
                for (int i = 0; i < array.length(); i++) {
                    ping = array.optInt(i);
                    if (ping >= 0) {
                        ovPluginOriginalPings.add(ping);
                    }
                }
                Collections.sort(ovPluginOriginalPings);
            }

            array = config.optJSONArray("ov_plugin_weighted_pings");
            if (array != null) {
                ovPluginWeightedPings.clear();
                for (int i = 0; i < array.length(); i++) {
                    ping = array.optInt(i);
                    if (ping >= 0) {
                        ovPluginWeightedPings.add(ping);
                    }
                }
                Collections.sort(ovPluginWeightedPings);
            }
        }
    }

    /**
     * Returns the ping unchanged when it is negative, when either ipsec list is empty, or when it
     * lies outside the range of the original thresholds. Otherwise the scan keeps the last index
     * whose threshold is <= ping. For example, originals [0, 100, 200] with weighted [50, 80, 150]
     * map 150 to index 1 and return 80, while 250 stays 250.
     */
    public long getIpsecWeightedPing(long ping) {
        if (ping < 0 || ipsecOriginalPings.isEmpty() || ipsecWeightedPings.isEmpty()) {
            return ping;
        }
        // Both bounds are inclusive, so a ping equal to the largest threshold maps to the last
        // weighted value.
        if (ping >= (Integer) ipsecOriginalPings.get(0) && ping <= (Integer) ipsecOriginalPings.get(ipsecOriginalPings.size() - 1)) {
            int index = -1;
            for (int i = 0; i < ipsecOriginalPings.size(); i++) {
                if ((Integer) ipsecOriginalPings.get(i) <= ping) {
                    index = i;
                    continue;
                }
                break;
            }

            // If the weighted list is shorter than the original one, a ping whose threshold index
            // lies past its end is returned unchanged.
            if (index > -1 && index < ipsecWeightedPings.size()) {
                ping = (Integer) ipsecWeightedPings.get(index);
            }
        }
        return ping;
    }

    /**
     * Same lookup and fallbacks as getIpsecWeightedPing, using the ov plugin lists.
     */
    public long getOvPluginWeightedPing(long ping) {
        if (ping < 0 || ovPluginOriginalPings.isEmpty() || ovPluginWeightedPings.isEmpty()) {
            return ping;
        }
        if (ping >= (Integer) ovPluginOriginalPings.get(0) && ping <= (Integer) ovPluginOriginalPings.get(ovPluginOriginalPings.size() - 1)) {
            int index = -1;
            for (int i = 0; i < ovPluginOriginalPings.size(); i++) {
                if ((Integer) ovPluginOriginalPings.get(i) <= ping) {
                    index = i;
                    continue;
                }
                break;
            }

            if (index > -1 && index < ovPluginWeightedPings.size()) {
                ping = (Integer) ovPluginWeightedPings.get(index);
            }
        }
        return ping;
    }

    /**
     * Same lookup and fallbacks as getIpsecWeightedPing, using the ov TCP lists.
     */
    public long getOvTcpWeightedPing(long ping) {
        if (ping < 0 || ovTcpOriginalPings.isEmpty() || ovTcpWeightedPings.isEmpty()) {
            return ping;
        }
        if (ping >= (Integer) ovTcpOriginalPings.get(0) && ping <= (Integer) ovTcpOriginalPings.get(ovTcpOriginalPings.size() - 1)) {
            int index = -1;
            for (int i = 0; i < ovTcpOriginalPings.size(); i++) {
                if ((Integer) ovTcpOriginalPings.get(i) <= ping) {
                    index = i;
                    continue;
                }
                break;
            }

            if (index > -1 && index < ovTcpWeightedPings.size()) {
                ping = (Integer) ovTcpWeightedPings.get(index);
            }
        }
        return ping;
    }

    /**
     * Same lookup and fallbacks as getIpsecWeightedPing, using the ov UDP lists.
     */
    public long getOvUdpWeightedPing(long ping) {
        if (ping < 0 || ovUdpOriginalPings.isEmpty() || ovUdpWeightedPings.isEmpty()) {
            return ping;
        }
        if (ping >= (Integer) ovUdpOriginalPings.get(0) && ping <= (Integer) ovUdpOriginalPings.get(ovUdpOriginalPings.size() - 1)) {
            int index = -1;
            for (int i = 0; i < ovUdpOriginalPings.size(); i++) {
                if ((Integer) ovUdpOriginalPings.get(i) <= ping) {
                    index = i;
                    continue;
                }
                break;
            }

            if (index > -1 && index < ovUdpWeightedPings.size()) {
                ping = (Integer) ovUdpWeightedPings.get(index);
            }
        }
        return ping;
    }
}
