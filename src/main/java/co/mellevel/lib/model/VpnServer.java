/*
 * Models one entry of a VPN server list, with its address, country, load, measured delay, ports
 * and VIP flag. compareTo orders servers for display using getScore, which folds delay and load
 * into one number, and VpnHelper's restriction check. The port list is private and is changed
 * through addPort, addPorts, setPorts and removeInvalidPorts; clone copies it so a copy can be
 * edited apart from the source.
 */
package co.mellevel.lib.model;

import app.vpn.VpnHelper;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VpnServer implements Comparable<VpnServer>, Serializable, Cloneable {
    private static final long serialVersionUID = -5022069150630789289L;

    public static final int TYPE_SERVER = 1;
    public static final int TYPE_HEADER = 2;
    public static final int SCORE_AVERAGE_RECORD = 4;

    public static final int DELAY_PENDING_TO_REMOVE = 10000;

    public String host = "";
    public int port = 0;
    public String country = "";
    public int load = 0;
    public String flag = "us";
    public String area = "";
    public int is_promoting = 0;
    public ProbePorts probePorts = new ProbePorts();
    public int type = TYPE_SERVER;
    /**
     * -1 means not yet measured; getScore gives 0 for any delay of 0 or less.
     */
    public int delay = -1;
    public ServerType serverType = ServerType.FREE;
    public String protocol = "ov";
    public RecommendType recommendType = RecommendType.LEVEL_0;
    public String esp;
    public String ike;
    public String tag;
    public String imgUrl;
    public boolean virtual = false;
    public boolean isVipServer;

    private List<Port> totalPorts = new ArrayList<>();

    /**
     * Each Port is cloned into a new list, while other reference fields such as probePorts stay
     * shared. The catch cannot run, because the class implements Cloneable.
     */
    @Override
    public VpnServer clone() {
        try {
            VpnServer serverClone = (VpnServer) super.clone();
            List<Port> portsClone = new ArrayList<>(serverClone.getTotalPorts().size());
            for (Port port : serverClone.getTotalPorts()) {
                portsClone.add(port.clone());
            }
            serverClone.totalPorts = portsClone;
            return serverClone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    @Override
    public int compareTo(VpnServer another) {
        if (isVipServer == another.isVipServer) {
            int score1 = getScore();
            int score2 = another.getScore();
            boolean restricted1 = VpnHelper.isRestrictedServer(this);
            boolean restricted2 = VpnHelper.isRestrictedServer(another);
            if (restricted1 && restricted2 || !restricted1 && !restricted2) {
                return score1 > score2 ? -1 : score1 == score2 ? 0 : 1;
            } else {
                return restricted1 ? 1 : -1;
            }
        }
        return isVipServer ? -1 : 1;
    }

    /**
     * Multiplies delay by 1+2p², where p falls from 1 at load 0 to 0 at load 500 or more, then
     * subtracts the result from 3000. Example: delay 100 and load 250 give p 0.5, a factor of 1.5,
     * an adjusted delay of 150 and a score of 2850. Adjusted delays of 3000 or more score 1.
     */
    public int getScore() {
        if (delay > 0) {
            float p = (float) (500 - Math.min(500, load)) / 500;
            return ((int) (delay * (1 + 2 * p * p)) < 3000) ? (3000 - (int) (delay * (1 + 2 * p * p))) : 1;
        }
        return 0;
    }

    /**
     * Returns 0 to 4 bars; ipsec servers and single-plugin servers are capped at 3 whenever a
     * delay is measured.
     */
    public int getSignal() {
        if (delay > 0 && (TextUtils.equals(protocol, "ipsec") || hasPlugin())) {
            return 3;
        }

        if (delay < 0) {
            return 0;
        } else if (delay <= 300) {
            return 4;
        } else if (delay <= 500) {
            return 3;
        } else if (delay <= 1000) {
            return 2;
        } else {
            return 1;
        }
    }

    public void addPort(Port port) {
        totalPorts.add(port);
    }

    public void addPorts(List<Port> list) {
        totalPorts.addAll(list);
    }

    @Override
    public String toString() {
        return host + "(" + flag + ")" + ", load:" + load + ", delay:" + delay + ", score:" + getScore() + ", area: " + area + ", virtual: " + virtual + ", vipServer: " + isVipServer + ", protocol: " + protocol;
    }

    public List<Port> getTotalPorts() {
        return totalPorts;
    }

    public VpnServer() {

    }

    public VpnServer(String countryCode) {
        setCountry(countryCode); //初始化时调用
    }

    /**
     * True only when there is exactly one port and it carries a non-empty plugin.
     */
    public boolean hasPlugin() {
        return totalPorts != null && totalPorts.size() == 1 && !TextUtils.isEmpty(totalPorts.get(0).plugin);
    }

    public boolean isSameArea(VpnServer server) {
        if (server == null) return false;
        boolean sameServerType = server.isVipServer == isVipServer && server.serverType == serverType;
        boolean sameCountry = TextUtils.equals(flag, server.flag);
        // Null and empty areas count as equal.
        boolean sameArea = (TextUtils.isEmpty(area) && TextUtils.isEmpty(server.area)) || TextUtils.equals(area, server.area);
        return sameServerType && sameCountry && sameArea;
    }

    public void reSetCountry() {
        country = VpnHelper.getCountryName(flag);
    }

    /**
     * Drops ports whose delay is 0 or less, so port delays must be measured first.
     */
    public void removeInvalidPorts() {
        if (totalPorts == null || totalPorts.size() == 0) return;
        Iterator<Port> iterator = totalPorts.iterator();
        while (iterator.hasNext()) {
            Port port = iterator.next();
            if (port.delay <= 0) iterator.remove();
        }
    }

    public void setCountry(String countryCode) {
        this.flag = countryCode;
        this.country = VpnHelper.getCountryName(countryCode);
    }

    /**
     * Copies the list before sorting it by Port's natural order, leaving the caller's list
     * untouched; null or empty gives an empty list.
     */
    public void setPorts(List<Port> list) {
        if (list == null || list.isEmpty()) {
            totalPorts = new ArrayList<>();
        } else {
            totalPorts = new ArrayList<>(list);
            Collections.sort(totalPorts);
        }
    }
}
