/*
 * Holds one proxy endpoint for API requests: proxy address, certificate name, API root, DGA
 * domain, ini and hhst strings, a port, and flags for VIP, ping and VPN bypass. Instances come
 * from the nested Builder, which defaults port to -1 and ping to enabled; the constructor starts
 * ping at -1 and both bypass flags at false. getProxy and getIni work out their results on demand
 * and write them back into the fields, so the first call changes what later calls, equals and
 * toString see. Gson maps the "addr" and "ping_enable" JSON names through @SerializedName, and
 * @Keep stops the shrinker from renaming the class.
 */
package co.mellevel.lib.proxy.core;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.net.URI;

@Keep
public class ApiProxy {

    /**
     * Origin codes stored in source; getSourceName maps each one to a short label.
     */
    public static final int SOURCE_BUILTIN = 0;
    public static final int SOURCE_FIREBASE = 1;
    public static final int SOURCE_IMAGE_ALIVE = 2;
    public static final int SOURCE_DNS = 3; // 53代理池
    public static final int SOURCE_DOH = 4;

    @SerializedName("addr")
    String proxy; // 明文http(s)代理
    String cert; // 证书名字
    int port; // 端口。定义了这个值就要在请求时替换。实际取出来的是ini或proxy
    boolean bypassVpn;
    boolean pendingBypassVpn;
    boolean vip;
    @SerializedName("ping_enable")
    boolean pingEnable;
    String ini;
    String api; // 接口根url,已拼接版本号
    String dga;
    String hhst;
    int source;
    /**
     * Starts at -1 and changes only through setPing.
     */
    long ping;

    private ApiProxy(String proxy, String cert, String api, boolean vip, int source, String dga, String ini,
                     String hhst, int port, boolean pingEnable) {
        this.api = api;
        this.cert = cert;
        this.proxy = proxy;
        this.vip = vip;
        this.source = source;
        this.dga = dga;
        this.ini = ini;
        this.hhst = hhst;
        this.port = port;
        this.bypassVpn = false;
        this.pendingBypassVpn = false;
        this.ping = -1;
        this.pingEnable = pingEnable;
    }

    public static class Builder {
        private String proxy; // 明文http(s)代理
        private String cert; // 证书名字
        private String api; // 接口根url,已拼接版本号
        private boolean vip;
        private int source;
        private String dga;
        private String ini;
        private String hhst;
        /**
         * -1 means "no port"; getProxy and getIni splice a port in only when it is above 0.
         */
        private int port = -1;
        private boolean pingEnable = true;

        public ApiProxy.Builder withProxy(String proxy) {
            this.proxy = proxy;
            return this;
        }

        public ApiProxy.Builder withCert(String cert) {
            this.cert = cert;
            return this;
        }

        public ApiProxy.Builder withApi(String api) {
            this.api = api;
            return this;
        }

        public ApiProxy.Builder withVip(boolean vip) {
            this.vip = vip;
            return this;
        }

        public ApiProxy.Builder withSource(int source) {
            this.source = source;
            return this;
        }

        public ApiProxy.Builder withDga(String dga) {
            this.dga = dga;
            return this;
        }

        public ApiProxy.Builder withIni(String ini) {
            this.ini = ini;
            return this;
        }

        public ApiProxy.Builder withHhst(String hhst) {
            this.hhst = hhst;
            return this;
        }

        public ApiProxy.Builder withPort(int port) {
            this.port = port;
            return this;
        }

        public ApiProxy.Builder withPingEnable(boolean pingEnable) {
            this.pingEnable = pingEnable;
            return this;
        }

        public ApiProxy build() {
            return new ApiProxy(proxy, cert, api, vip, source, dga, ini, hhst, port, pingEnable);
        }
    }

    public long getPing() {
        return ping;
    }

    public boolean isVip() {
        return vip;
    }

    public int getSource() {
        return source;
    }

    public String getDga() {
        return dga;
    }

    public String getIni() {
        if (!TextUtils.isEmpty(ini)) {
            int portWithIni = -1;
            if (!TextUtils.isEmpty(proxy)) {
                portWithIni = Uri.parse(proxy).getPort();
            }
            // Uri.getPort returns -1 when the proxy URL has no port, which sends this to the port
            // field.
            portWithIni = portWithIni != -1 ? portWithIni : port;
            if (portWithIni > 0) {
                try {
                    URI ciniUri = new URI(ini);
                    // The rebuilt authority replaces any port ini already had; user info is kept
                    // in front of it.
                    String authority = ciniUri.getHost() + ":" + portWithIni;
                    String userInfo = ciniUri.getUserInfo();
                    String value = userInfo != null ? userInfo + "@" + authority : authority;
                    // The result is written back into ini. A second call gets the same port, so it
                    // gives the same string. On a parse failure ini is left unchanged.
                    ini = new URI(ciniUri.getScheme(), value, ciniUri.getPath(), ciniUri.getQuery(), ciniUri.getFragment()).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ini;
    }

    public String getHhst() {
        return hhst;
    }

    public int getPort() {
        return port;
    }

    public boolean isPingEnable() {
        return pingEnable;
    }

    /**
     * Any source value outside the five constants gives "unknown".
     */
    public String getSourceName() {
        if (source == SOURCE_BUILTIN) {
            return "builtin";
        } else if (source == SOURCE_FIREBASE) {
            return "firebase";
        } else if (source == SOURCE_IMAGE_ALIVE) {
            return "image";
        } else if (source == SOURCE_DNS) {
            return "Do53";
        } else if (source == SOURCE_DOH) {
            return "DoH";
        } else {
            return "unknown";
        }
    }

    public void setPing(long ping) {
        this.ping = ping;
    }

    public boolean isBypassVpn() {
        return bypassVpn;
    }

    public void setBypassVpn(boolean bypassVpn) {
        this.bypassVpn = bypassVpn;
    }

    public boolean isPendingBypassVpn() {
        return pendingBypassVpn;
    }

    public void setPendingBypassVpn(boolean pendingBypassVpn) {
        this.pendingBypassVpn = pendingBypassVpn;
    }

    public String getProxy() {
        if (TextUtils.isEmpty(proxy) && !TextUtils.isEmpty(hhst)) {
            proxy = hhst;
            if (!TextUtils.isEmpty(proxy) && !proxy.startsWith("http")) {
                proxy = "https://" + proxy;
            }
            if (!TextUtils.isEmpty(proxy) && !proxy.endsWith("/")) {
                proxy = proxy + "/";
            }
        }
        if (!TextUtils.isEmpty(proxy)) {
            // 如果端口存在则用url中的port，否则使用port参数
            if (port > 0) {
                try {
                    URI proxyUri = new URI(proxy);
                    // An explicit port already in the URL takes priority over the port field.
                    if (proxyUri.getPort() == -1) {
                        String authority = proxyUri.getHost() + ":" + port;
                        String userInfo = proxyUri.getUserInfo();
                        String value = userInfo != null ? userInfo + "@" + authority : authority;
                        proxy = new URI(proxyUri.getScheme(), value, proxyUri.getPath(), proxyUri.getQuery(), proxyUri.getFragment()).toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return proxy;
    }

    @Override
    public boolean equals(Object object) {
        // With no DGA on either side, entries match on the proxy address. Otherwise dga replaces
        // proxy in the comparison. vip, source, ping, pingEnable and the bypass flags never take
        // part, and raw fields are compared, not the getProxy/getIni results. ProxyUtil uses this
        // through List.contains to skip duplicates.
        if (object instanceof ApiProxy)  {
            ApiProxy o = (ApiProxy) object;
            if (TextUtils.isEmpty(dga) && TextUtils.isEmpty(o.dga)) {
                return TextUtils.equals(proxy, o.proxy)
                        && port == o.port
                        && TextUtils.equals(cert, o.cert)
                        && TextUtils.equals(ini, o.ini)
                        && TextUtils.equals(hhst, o.hhst)
                        && TextUtils.equals(api, o.api);
            } else {
                return TextUtils.equals(cert, o.cert)
                        && TextUtils.equals(dga, o.dga)
                        && TextUtils.equals(ini, o.ini)
                        && TextUtils.equals(hhst, o.hhst)
                        && port == o.port
                        && TextUtils.equals(api, o.api);
            }
        }
        // object is not an ApiProxy here, so Object's identity check returns false; null also ends
        // here.
        return super.equals(object);
    }

    public String getApi() {
        return api;
    }

    /**
     * Replaces the address; a later getProxy may still splice in the port field.
     */
    public void setProxy(String s) {
        proxy = s;
    }

    public String getCert() {
        return cert;
    }

    /**
     * Builds the text from raw fields, so it shows whatever getProxy/getIni have already written
     * back. The pingEnable pair is added only when pingEnable is false.
     */
    @Override
    public String toString() {
        return "{" +
                "\"addr\":\"" + proxy + '\"' +
                ",\"cert\":\"" + cert + '\"' +
                ",\"api\":\"" + api + '\"' +
                ",\"ping\":\"" + ping + '\"' +
                ",\"vip\":\"" + vip + '\"' +
                ",\"proxySource\":\"" + source + '\"' +
                ",\"dga\":\"" + dga + '\"' +
                ",\"ini\":\"" + ini + '\"' +
                ",\"hhst\":\"" + hhst + '\"' +
                ",\"port\":\"" + port +
                (pingEnable ? "" : "\",\"pingEnable\":false") +
                '\"' + '}';
    }
}
