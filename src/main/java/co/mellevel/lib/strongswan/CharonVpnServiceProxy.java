/*
 * Runs one IKEv2-EAP connection at a time through charon, reached via AndroidBridge. setNextServer
 * stores the target port and proposals and queues this Runnable on TaskRunner's single thread.
 * There, run() tears down the current connection, loads the template certificate, initializes
 * charon with BuilderAdapter and passes it a serialized ConfigWriter config. updateStatus maps
 * STATE_ codes to service notifications and, on errors, queues a teardown through
 * setNextServer(null, ...); updateByteCount (on reward expiry) and disconnectByServer use the same
 * path. BuilderAdapter gathers addresses, routes and MTU in a RouteConfig and turns them into a
 * tunnel descriptor. With the kill switch on, a blocking tunnel read by TunReader covers the gap
 * while servers are switched.
 */
package co.mellevel.lib.strongswan;

import app.config.RemoteConfigManager;

import app.util.Logger;

import app.vpn.CryptoUtils;
import app.vpn.TrafficMonitor;
import app.vpn.UrlEngine;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import app.vpn2.TunReader;

import ipsec.IkeTemplate;

import android.content.Context;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.StatAgent;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class CharonVpnServiceProxy implements StrongSwanProxy, Runnable {

    private static final String TAG = "CharonVpnServiceProxy";

    /**
     * Evaluates to -1; passed as charon's log level to initializeCharon in run().
     */
    private static final int LOG_LEVEL = 1 - 2;

    private static final String LOG_FILE = "charon.log";

    /**
     * State codes handled by updateStatus; each one selects one branch of its switch.
     */
    private final static int STATE_CHILD_SA_UP = 1;

    /**
     * Evaluates to 0, since 1 shifted right by two is 0.
     */
    public static final int flagZero = 1 >> 2;

    private final static int STATE_CHILD_SA_DOWN = 2;

    private final static int STATE_AUTH_ERROR = 3;

    private final static int STATE_PEER_AUTH_ERROR = 4;

    private final static int STATE_LOOKUP_ERROR = 5;

    private final static int STATE_UNREACHABLE_ERROR = 6;

    private final static int STATE_CERTIFICATE_UNAVAILABLE = 7;

    private final static int STATE_GENERIC_ERROR = 8;

    private final static int STATE_DISCONNECTED = 9;

    /**
     * Keys read from the disconnect_config remote JSON in disconnectByServer; rekey_reconnect
     * defaults to true there, the other two to false.
     */
    private static final String REMOTE_KEY_DISCONNECT_BY_SERVER_CONFIG = "disconnect_config";
    private static final String KEY_REKEY_RECONNECT = "rekey_reconnect";
    private static final String KEY_RECONNECT = "reconnect";

    /**
     * enable_ipsec is read from the drop_p2p config with a default of true.
     */
    private static final String KEY_ENABLE_IPSEC = "enable_ipsec";
    private static final String KEY_VIP_EXPIRED = "vip_expired";

    static {
        // This runs at class init, so the library is loaded before any charon call. Where the
        // library can't be had, AndroidBridge stands in for it.
        try {
            System.loadLibrary("androidbridge");
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * One adapter is reused across connections, and init() must run before each use because it
     * replaces the builder and the route cache.
     */
    private final BuilderAdapter mBuilderAdapter = new BuilderAdapter();
    private final ACVpnService mACVpnService;
    /**
     * Proposals from the last setNextServer call; run() uses them only when both are non-empty.
     */
    private String mIke;
    private String mEsp;

    /**
     * Loaded from the template in each run(); getTrustedCertificates hands out its encoding.
     */
    private volatile X509Certificate mCertificate;

    /**
     * mNextPort is the requested target set by setNextServer and consumed by run(), which moves it
     * into mCurrentPort; a null mNextPort means disconnect.
     */
    private volatile Port mCurrentPort;
    private volatile Port mNextPort;
    /**
     * Set by stopCurrentConnection during teardown so updateStatus ignores STATE_CHILD_SA_DOWN,
     * until run() clears it for the next connection.
     */
    private volatile boolean mIsDisconnecting = false;

    /**
     * Port ranges written into charon's global.drop_port_* settings; initDropP2pPort refills them
     * before each config is built.
     */
    private int mDropUdpStartPort = 0;
    private int mDropUdpEndPort = 0;
    private int mDropTcpStartPort = 0;
    private int mDropTcpEndPort = 0;

    /**
     * Last status handled by updateStatus. The initial -1 matches no STATE_ code, so the first
     * update always gets through, while a repeat of the current status is dropped.
     */
    private final AtomicInteger mVpnStatus = new AtomicInteger(-1);

    public CharonVpnServiceProxy(ACVpnService acVpnService) {
        mACVpnService = acVpnService;
    }

    private static String getAndroidVersion() {
        // Format: "Android <release> - <display>/<security patch>".
        String codeName = "Android " + Build.VERSION.RELEASE + " - " + Build.DISPLAY;
        codeName += "/" + Build.VERSION.SECURITY_PATCH;

        return codeName;
    }

    private static String getDeviceString() {
        return Build.MODEL + " - " + Build.BRAND
                + "/" + Build.PRODUCT + "/" + Build.MANUFACTURER;
    }

    public Context getContext() {
        return mACVpnService.getApplicationContext();
    }

    public boolean protect(int socket) {
        return mACVpnService.protect(socket);
    }

    private PrivateKey getUserKey() {
        throw new UnsupportedOperationException("unsupported getUserKey");
    }

    private byte[][] getUserCertificate() {
        throw new UnsupportedOperationException("unsupported getUserCertificate");
    }

    /**
     * Returns null when no certificate was loaded or encoding fails; otherwise returns a
     * one-element array holding mCertificate's DER encoding.
     */
    private byte[][] getTrustedCertificates() {
        ArrayList<byte[]> encodings = new ArrayList<>();
        try {
            if (mCertificate == null) return null;
            Logger.info(TAG, "getTrustedCertificates: " + mCertificate.getIssuerDN());
            encodings.add(mCertificate.getEncoded());
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return encodings.toArray(new byte[encodings.size()][]);
    }

    /**
     * Base64-decodes the stored value, decrypts it with the key from NativeUtils.getApiHeaderKey
     * and Base64-encodes the plain bytes again. Any Throwable or a null result yields null, which
     * run() replaces with "error_pwd".
     */
    private String decryptPassword(Context context, String passwordEnc) {
        try {
            byte[] res = CryptoUtils.decryptBytes24(Base64.decode(passwordEnc, Base64.NO_WRAP), NativeUtils.getApiHeaderKey(context));
            if (res != null) {
                return Base64.encodeToString(res, Base64.NO_WRAP);
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    private void initDropP2pPort() {
        JSONObject obj = RemoteConfigManager.getInstance().getOnlineJsonOnly("drop_p2p");
        // This returns with no change when there is no config, enable_ipsec is false (it defaults
        // to true), or VIP is active and include_vip is not set. The ranges are reset to 0
        // first, so values from an earlier run are not kept.
        mDropUdpStartPort = 0;
        mDropUdpEndPort = 0;
        mDropTcpStartPort = 0;
        mDropTcpEndPort = 0;
        if (obj == null || !obj.optBoolean(KEY_ENABLE_IPSEC, true)) {
            return;
        }

        if (!obj.optBoolean("include_vip", false) && VpnUserState.isVipActive()) {
            return;
        }

        // A missing or short array stops parsing there, so udp may be updated while tcp stays
        // 0.
        try {
            JSONArray jsonArray = obj.getJSONArray("udp");
            mDropUdpStartPort = jsonArray.getInt(0);
            mDropUdpEndPort = jsonArray.getInt(1);

            jsonArray = obj.getJSONArray("tcp");
            mDropTcpStartPort = jsonArray.getInt(0);
            mDropTcpEndPort = jsonArray.getInt(1);
        } catch (Exception ignore) {
        }
    }

    /**
     * Called first in each run(). With the kill switch on and another server queued, a blocking
     * tunnel is brought up before charon is torn down, so traffic stays in a tunnel during the
     * switch. TunReader is only stopped here when no next port is queued.
     */
    private void stopCurrentConnection() {
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "stopCurrentConnection");
        }

        if (VpnSettings.isKillSwitch(mACVpnService) && mNextPort != null) {
            mBuilderAdapter.init();
            mBuilderAdapter.establishBlocking();
        }

        if (mCurrentPort != null) {
            updateStatus(STATE_DISCONNECTED);
            // Set after STATE_DISCONNECTED is reported, so any STATE_CHILD_SA_DOWN that arrives
            // during deinitializeCharon is ignored instead of overwriting the disconnected status.
            mIsDisconnecting = true;
            SimpleFetcher.disable();
            deinitializeCharon();
            mCurrentPort = null;

            if (mNextPort == null) {
                mBuilderAdapter.closeBlocking();
            }
        }
    }

    /**
     * Decides between reconnecting and stopping once the server ends the session. Example: after
     * 11 minutes connected with no config, rekey_reconnect counts as true, so VpnAgent.reconnect()
     * runs, the timestamp is cleared, and setNextServer(null, ...) is also queued because
     * reconnect is false. After 5 minutes, only the stop happens. After 11 minutes with
     * rekey_reconnect false, only the vpn_6_server_killed_10m event is sent and nothing is stopped
     * here.
     */
    public void disconnectByServer() {
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "disconnectByServer");
        }

        Map<String, String> attr = new HashMap<>(8);
        attr.put("conn_id", VpnAgent.getInstance(mACVpnService).getConnectId());
        attr.put("protocol", "ipsec");
        StatAgent.onEvent(mACVpnService, "vpn_6_server_killed", attr);

        JSONObject onlineConfig = RemoteConfigManager.getInstance().getOnlineJsonOnly(REMOTE_KEY_DISCONNECT_BY_SERVER_CONFIG);
        boolean reconnectAfterRekey = true;
        if (onlineConfig != null) {
            reconnectAfterRekey = onlineConfig.optBoolean(KEY_REKEY_RECONNECT, true);
        }

        long connectedDuration = System.currentTimeMillis() - mConnectedTimestamp;
        // 10 * 60 * 1000 is 600000 ms. A zero timestamp means no tunnel came up, so it never
        // counts as over ten minutes.
        boolean onTenMinutes = mConnectedTimestamp != 0 && connectedDuration > 10 * 60 * 1000;
        if (onTenMinutes) {
            if (Logger.verboseLogging) {
                Logger.warnWithThrowable("VpnAgent", new Exception(), "disconnectByServer 1");
            }

            if (reconnectAfterRekey) {
                VpnAgent.getInstance(getContext()).reconnect();
                mConnectedTimestamp = 0;
            } else {
                attr.put("duration", String.valueOf(connectedDuration));
                StatAgent.onEvent(mACVpnService, "vpn_6_server_killed_10m", attr);
            }
        }

        // The stop is skipped only when the config sets reconnect to true.
        if (!onTenMinutes || reconnectAfterRekey) {
            if (onlineConfig == null || !onlineConfig.optBoolean(KEY_RECONNECT, false)) {
                setNextServer(null, "", "");
            }
        }

        // The reward-expired flag is only set when a rewarded timestamp and a check interval both
        // exist; the report and filterFreeServers(true) run whenever the config flag is set and
        // VIP is active.
        if (null != onlineConfig && onlineConfig.optBoolean(KEY_VIP_EXPIRED, false) && VpnUserState.isVipActive()) {
            if (mRewardedTimestamp > 0 && VpnUserState.lastCheckTime > 0) {
                VpnSettings.setShowRewardExpired(mACVpnService, true);
            }
            VpnAgent.getInstance(mACVpnService).reportDisconnect("vip_expired");
            VpnAgent.getInstance(mACVpnService).filterFreeServers(true);
        }
    }

    public boolean initializeCharon(BuilderAdapter builder, String logfile, int loglevel, String nativeLibDir) {
        return AndroidBridge.initializeCharon(this, builder, logfile, loglevel, nativeLibDir);
    }

    public void deinitializeCharon() {
        AndroidBridge.deinitializeCharon(this);
    }

    public void initiate(String config) {
        AndroidBridge.initiate(this, config);
    }

    /**
     * Runs on TaskRunner's single thread, so connection changes are handled one at a time in call
     * order. mNextPort is read after the teardown, so the value set last by setNextServer decides
     * what gets connected.
     */
    @Override
    public void run() {
        stopCurrentConnection();

        if (mNextPort == null) {
            updateStatus(STATE_DISCONNECTED);
            return;
        }

        String xml = VpnSettings.getTemplateId(mACVpnService, VpnUserState.isVipActive());
        // The template depends on the VIP state at connect time, so getTrustedCertificates returns
        // this connection's certificate.
        mCertificate = IkeTemplate.loadCertificate(mACVpnService, xml);

        mCurrentPort = mNextPort;
        mNextPort = null;
        // Cleared before the update below so this STATE_CHILD_SA_DOWN is not suppressed and
        // mConnectedTimestamp is zeroed.
        mIsDisconnecting = false;
        updateStatus(STATE_CHILD_SA_DOWN);

        SimpleFetcher.enable();
        mBuilderAdapter.init();

        // initializing
        String logFile = mACVpnService.getFilesDir().getAbsolutePath() + "/" + LOG_FILE;
        String libDir = mACVpnService.getFilesDir().getAbsolutePath();
        // Read once per connection; updateByteCount and disconnectByServer compare against it.
        mRewardedTimestamp = VpnSettings.getRewardedTimestamp(mACVpnService);
        boolean initializeSucceedly = initializeCharon(mBuilderAdapter, logFile, LOG_LEVEL, libDir);
        if (initializeSucceedly) {
            // The ranges must be refreshed before they are copied into the config below.
            initDropP2pPort();

            ConfigWriter conf = new ConfigWriter();
            conf.putString("global.language", Locale.getDefault().getLanguage());
            conf.putBoolean("global.crl", true);
            conf.putBoolean("global.ocsp", true);
            conf.putInt("global.drop_port_udp_start", mDropUdpStartPort);
            conf.putInt("global.drop_port_udp_end", mDropUdpEndPort);
            conf.putInt("global.drop_port_tcp_start", mDropTcpStartPort);
            conf.putInt("global.drop_port_tcp_end", mDropTcpEndPort);

            conf.putString("connection.server", mCurrentPort.host);

            int charonPort = mCurrentPort.port;
            // A port of 0 is replaced with 500, the standard IKE port, so charon is never given 0.
            if (charonPort == 0) {
                Logger.debug(TAG, "\u2757port zero, set default 500");
                charonPort = 500;
            }
            conf.putInt("connection.port", charonPort);
            conf.putString("connection.username", VpnSettings.getEapUser(mACVpnService));
            String pwdEnc = VpnSettings.getEapPassword(mACVpnService);
            String password = decryptPassword(mACVpnService, pwdEnc);
            // An empty or failed decryption sends the placeholder "error_pwd", so the key is never
            // blank.
            conf.putString("connection.password", TextUtils.isEmpty(password) ? "error_pwd" : password);
            conf.putString("connection.type", "ikev2-eap");
            conf.putBoolean("connection.certreq", true);

            // The remote ID comes first from a VIP-dependent setting named by the certificate
            // alias, then from VpnHelper.getMetaString for "ipsec_remote_id", else it stays empty.
            String certAlias = IkeTemplate.getCertAlias(mACVpnService);
            String remoteId = null;
            if (!TextUtils.isEmpty(certAlias)) {
                remoteId = VpnSettings.getStringWithVip(mACVpnService, certAlias);
            }
            if (TextUtils.isEmpty(remoteId)) {
                remoteId = VpnHelper.getMetaString(mACVpnService, "ipsec_remote_id", "");
            }
            Logger.info(TAG, "Use cert [%s]& remote ID [%s]", certAlias, remoteId);

            // Example: user name "u", password "p" and remote ID "r" give the local_id "u.p@r".
            String localId = VpnHelper.buildVpnUserName(mACVpnService) + "." + VpnHelper.getUserPassword(ACVpnService.getAppContext());
            conf.putString("connection.local_id", localId + "@" + remoteId);
            conf.putString("connection.remote_id", remoteId);

            String ike = mIke;
            String esp = mEsp;
            // Both proposals come from one source: if either passed value is empty, both are taken
            // from VpnSettings. If either is still empty, no proposal keys are written.
            if (TextUtils.isEmpty(ike) || TextUtils.isEmpty(esp)) {
                ike = VpnSettings.getIke(mACVpnService);
                esp = VpnSettings.getEsp(mACVpnService);
            }
            if (!TextUtils.isEmpty(ike) && !TextUtils.isEmpty(esp)) {
                Logger.debug("ipsec_proposal", "ike=" + ike + " esp=" + esp);
                conf.putString("connection.ike_proposal", ike);
                conf.putString("connection.esp_proposal", esp);
            }

            String prams = conf.serialize();
            initiate(prams);
        } else {
            // On failure, updateStatus(STATE_GENERIC_ERROR) queues another run through
            // setNextServer(null, ...). mCurrentPort is nulled before that run can start on the
            // single task thread, so the queued run only reports STATE_DISCONNECTED.
            mBuilderAdapter.closeBlocking();
            updateStatus(STATE_GENERIC_ERROR);
            mCurrentPort = null;
        }
    }

    @Override
    public void setNextServer(Port nextPort, String ike, String esp) {
        if (nextPort == null && !mACVpnService.keepForeground) {
            mACVpnService.stopForeground(true);
        }
        if (nextPort != null) {
            Logger.debug(TAG, "setNextServer: " + nextPort.mainInfo());
        }

        mNextPort = nextPort;
        mIke = ike;
        mEsp = esp;

        TaskRunner.getInstance().execute(this);
    }

    /**
     * Each error state broadcasts its reason with code 11, reports "ipsec_error" to VpnAgent and
     * queues a teardown through setNextServer(null, ...). STATE_CHILD_SA_UP starts the connected
     * timer and calls updateByteCount(0, 0) at once, so an expired reward is caught as soon as the
     * tunnel comes up. Codes with no case leave mVpnStatus unchanged.
     */
    public void updateStatus(int status) {
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "updateStatus:" + status);
        }

        if (mVpnStatus.get() == status) return;

        switch (status) {
            case STATE_CHILD_SA_DOWN:
                // While tearing down, this state is dropped and mVpnStatus keeps its previous
                // value.
                if (!mIsDisconnecting) {
                    mVpnStatus.set(status);
                    mConnectedTimestamp = 0;
                    mACVpnService.handleStatus("ipsec", 2);
                }
                break;
            case STATE_CHILD_SA_UP:
                mVpnStatus.set(status);
                mACVpnService.handleStatus("ipsec", 8);
                mConnectedTimestamp = System.currentTimeMillis();
                updateByteCount(0, 0);
                break;
            case STATE_AUTH_ERROR:
                Logger.error("CharonVpnServiceProxy", ">>>STATE_AUTH_ERROR<<<");
                mVpnStatus.set(status);
                setNextServer(null, "", "");
                mConnectedTimestamp = 0;
                mACVpnService.broadcastError("ipsec", 11, "auth_error");
                VpnAgent.getInstance(mACVpnService).reportDisconnect("ipsec_error");
                break;
            case STATE_GENERIC_ERROR:
                mVpnStatus.set(status);
                setNextServer(null, "", "");
                mConnectedTimestamp = 0;
                mACVpnService.broadcastError("ipsec", 11, "generic_error");
                VpnAgent.getInstance(mACVpnService).reportDisconnect("ipsec_error");
                break;
            case STATE_LOOKUP_ERROR:
                mVpnStatus.set(status);
                setNextServer(null, "", "");
                mConnectedTimestamp = 0;
                mACVpnService.broadcastError("ipsec", 11, "lookup_error");
                VpnAgent.getInstance(mACVpnService).reportDisconnect("ipsec_error");
                break;
            case STATE_PEER_AUTH_ERROR:
                mVpnStatus.set(status);
                setNextServer(null, "", "");
                mConnectedTimestamp = 0;
                mACVpnService.broadcastError("ipsec", 11, "peer_auth_error");
                VpnAgent.getInstance(mACVpnService).reportDisconnect("ipsec_error");
                break;
            case STATE_UNREACHABLE_ERROR:
                mVpnStatus.set(status);
                setNextServer(null, "", "");
                mConnectedTimestamp = 0;
                mACVpnService.broadcastError("ipsec", 11, "unreachable_error");
                VpnAgent.getInstance(mACVpnService).reportDisconnect("ipsec_error");
                break;
            case STATE_CERTIFICATE_UNAVAILABLE:
                mVpnStatus.set(status);
                setNextServer(null, "", "");
                mConnectedTimestamp = 0;
                mACVpnService.broadcastError("ipsec", 11, "certificate_unavailable");
                VpnAgent.getInstance(mACVpnService).reportDisconnect("ipsec_error");
                break;
            case STATE_DISCONNECTED:
                mVpnStatus.set(status);
                mConnectedTimestamp = 0;
                mACVpnService.handleStatus("ipsec", 0);
                break;
        }
    }

    public void addRemediationInstruction(String xml) {
    }

    public void updateImcState(int state) {
    }

    /**
     * lastCheckTime serves as the allowed time since the reward. Example: rewarded at t with
     * lastCheckTime 3600000; a count arriving at t + 3600001 ms flags the reward as expired, calls
     * filterFreeServers(true), reports "vip_expired" and queues a disconnect. Until then, counts
     * go to TrafficMonitor.
     */
    public void updateByteCount(long in, long out) {
        if (mRewardedTimestamp > 0 && VpnUserState.lastCheckTime > 0
                && System.currentTimeMillis() - mRewardedTimestamp > VpnUserState.lastCheckTime) {
            VpnSettings.setShowRewardExpired(mACVpnService, true);
            VpnAgent.getInstance(mACVpnService).filterFreeServers(true);
            VpnAgent.getInstance(mACVpnService).reportDisconnect("vip_expired");
            setNextServer(null, "", "");
        } else {
            TrafficMonitor.updateTraffic(in, out);
        }
    }

    /**
     * mConnectedTimestamp is set on STATE_CHILD_SA_UP and reset to 0 by the other states and by
     * reconnect, so 0 means no tunnel is up.
     */
    private long mRewardedTimestamp = 0;
    private long mConnectedTimestamp = 0;

    @Keep
    public class BuilderAdapter {
        private VpnService.Builder mBuilder;
        private RouteConfig mCache;
        /**
         * Config of the last tunnel that came up, reused by establishNoDns.
         */
        private RouteConfig mEstablishedCache;

        public synchronized void init() {
            mBuilder = mACVpnService.createVpnBuilder();
            mCache = new RouteConfig();
        }

        public synchronized boolean addSearchDomain(String domain) {
            try {
                mBuilder.addSearchDomain(domain);
            } catch (IllegalArgumentException ignore) {
                return false;
            }
            return true;
        }

        /**
         * Also records the DNS server's address family, so applyTo treats that family as in use
         * even with no address of it.
         */
        public synchronized boolean addDnsServer(String address) {
            try {
                mBuilder.addDnsServer(address);
                mCache.noteAddressFamily(address);
            } catch (IllegalArgumentException ignore) {
                return false;
            }
            return true;
        }

        /**
         * Returns true even for an address that can't be parsed, because addAddress2 catches
         * UnknownHostException itself; only IllegalArgumentException gives false.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                mCache.addAddress2(address, prefixLength);
            } catch (IllegalArgumentException ignore) {
                return false;
            }
            return true;
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            try {
                mCache.addRoute2(address, prefixLength);
            } catch (IllegalArgumentException ignore) {
                return false;
            }
            return true;
        }

        public synchronized boolean setMtu(int mtu) {
            try {
                mCache.setMtu2(mtu);
            } catch (IllegalArgumentException ignore) {
                return false;
            }
            return true;
        }

        /**
         * When a descriptor comes back, the TunReader on any blocking tunnel is stopped because
         * the new interface takes over. The builder is then replaced and the applied cache kept
         * for establishNoDns. Returns null on any exception, including one rethrown from applyTo,
         * or when establish() itself returns null.
         */
        private synchronized ParcelFileDescriptor establishIntern() {
            ParcelFileDescriptor pfd;
            try {
                mCache.applyTo(mBuilder);
                pfd = mBuilder.establish();
                if (pfd != null) {
                    closeBlocking();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (pfd == null) {
                return null;
            }
            // reinitialize the builder
            mBuilder = mACVpnService.createVpnBuilder();
            mEstablishedCache = mCache;
            mCache = new RouteConfig();
            return pfd;
        }

        /**
         * Rebuilds the last established addresses, routes and MTU on a fresh builder. DNS servers
         * and search domains went only to the earlier builder, so this interface has none. Returns
         * -1 when nothing was established before or establishing fails.
         */
        public synchronized int establishNoDns() {
            if (mEstablishedCache == null) {
                return -1;
            }

            ParcelFileDescriptor pfd;
            try {
                VpnService.Builder builder = mACVpnService.createVpnBuilder();
                mEstablishedCache.applyTo(builder);
                pfd = builder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (pfd == null) {
                return -1;
            }
            // detachFd hands ownership of the descriptor to the caller, who must close it.
            return pfd.detachFd();
        }

        public synchronized int establish() {
            ParcelFileDescriptor pfd = establishIntern();
            if (pfd != null) {
                return pfd.detachFd();
            }
            return -1;
        }

        /**
         * Kill-switch tunnel: catch-all addresses and default routes for both families send all
         * traffic except the bypass IPs into the tunnel, where TunReader reads it. Both families
         * are marked present, so applyTo never calls allowFamily for it. init() must run first.
         */
        public synchronized void establishBlocking() {
            mCache.addAddress2("172.16.252.1", 32);
            mCache.addAddress2("fd00::fd02:1", 128);
            mCache.addRoute2("0.0.0.0", 0);
            mCache.addRoute2("::", 0);

            mBuilder.addDnsServer("8.8.8.8");
            mBuilder.addDnsServer("2001:4860:4860::8888");

            mBuilder.setBlocking(true);

            ParcelFileDescriptor pfd = establishIntern();
            if (pfd != null) {
                // mCache is already the fresh RouteConfig here, so its default of 1500 is passed;
                // the blocking cache never had setMtu2 called, so the value is the same.
                TunReader.getInstance().start2(pfd, mCache.mtu);
            }
        }

        public synchronized void closeBlocking() {
            TunReader.getInstance().stop();
        }
    }

    /**
     * Holds the pending tunnel config until applyTo writes it into a builder; hasIpv4 and hasIpv6
     * record which families have an address or a DNS server.
     */
    public class RouteConfig {
        private final int reserved = 0;
        private final List ipv4Routes = new ArrayList();
        private final List ipv6Routes = new ArrayList();
        private final List addresses = new ArrayList();
        private boolean hasIpv4;
        private boolean hasIpv6;
        private final RouteSet ipv4Includes = new RouteSet();
        private final RouteSet ipv6Includes = new RouteSet();
        private int mtu = 1500;

        private boolean isIpv6Address(String address) throws UnknownHostException {
            // getByName resolves host names through DNS but parses literal addresses without a
            // lookup; any result that is not Inet6Address makes callers treat the address as IPv4.
            InetAddress inetAddress = InetAddress.getByName(address);
            if (inetAddress instanceof Inet4Address) {
                return false;
            }

            return inetAddress instanceof Inet6Address;
        }

        /**
         * An address that can't be resolved sets neither flag.
         */
        public void noteAddressFamily(String address) {
            try {
                if (this.isIpv6Address(address)) {
                    this.hasIpv6 = true;
                } else {
                    this.hasIpv4 = true;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

        }

        /**
         * If NetworkAddress rejects the address, it is neither stored nor counted for its family.
         */
        public void addAddress2(String address, int prefixLength) {
            try {
                this.addresses.add(new NetworkAddress(address, prefixLength));
                this.noteAddressFamily(address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

        }

        public void setMtu2(int mtu) {
            this.mtu = mtu;
        }

        /**
         * Routes are split by family; a route that can't be resolved is dropped.
         */
        public void addRoute2(String address, int prefixLength) {
            try {
                if (this.isIpv6Address(address)) {
                    this.ipv6Routes.add(new NetworkAddress(address, prefixLength));
                } else {
                    this.ipv4Routes.add(new NetworkAddress(address, prefixLength));
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

        }

        /**
         * Addresses are added first. Then, for each family, either its routes minus the bypass set
         * are added, or, when no address or DNS server of that family was noted, allowFamily lets
         * that family's traffic go around the VPN instead of being blocked. The MTU is set last.
         * Routes come from the include sets when those are non-empty, otherwise from the added
         * route lists.
         */
        public void applyTo(VpnService.Builder builder) {

            NetworkAddress my_address;
            Iterator bypass_it;
            for (bypass_it = this.addresses.iterator(); bypass_it.hasNext(); builder.addAddress(my_address.getAddress(), my_address.getPrefix())) {
                my_address = (NetworkAddress) bypass_it.next();
            }

            RouteSet bypass_set = new RouteSet();
            String ip;
            Iterator route;
            // Each bypass IP from UrlEngine becomes a /32 entry; malformed entries are skipped.
            // The same set is excluded from both families.
            for (bypass_it = UrlEngine.getBypassVpnIps(getContext()).iterator(); bypass_it.hasNext(); ) {
                ip = (String) bypass_it.next();
                try {
                    Logger.debug("bypass_ip", "set bypath ip : " + ip);
                    bypass_set.add(new NetworkAddress(ip, 32));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            if (this.hasIpv4) {
                RouteSet ipv4_routes = new RouteSet();
                if (this.ipv4Includes.size() > 0) {
                    ipv4_routes.addSet(this.ipv4Includes);
                } else {
                    ipv4_routes.addList(this.ipv4Routes);
                }

                ipv4_routes.exclude(bypass_set);

                for (route = ipv4_routes.getNetworks().iterator(); route.hasNext(); ) {
                    NetworkAddress address = (NetworkAddress) route.next();

                    try {
                        builder.addRoute(address.getAddress(), address.getPrefix());
                    } catch (IllegalArgumentException e) {
                        if (!address.getAddress().isMulticastAddress()) {
                            throw e;
                        }
                    }
                }
            } else {
                builder.allowFamily(OsConstants.AF_INET);
            }

            if (this.hasIpv6) {
                RouteSet ipv6_routes = new RouteSet();
                if (this.ipv6Includes.size() > 0) {
                    ipv6_routes.addSet(this.ipv6Includes);
                } else {
                    ipv6_routes.addList(this.ipv6Routes);
                }

                ipv6_routes.exclude(bypass_set);
                Iterator it4 = ipv6_routes.getNetworks().iterator();

                while (it4.hasNext()) {
                    NetworkAddress address = (NetworkAddress) it4.next();

                    try {
                        builder.addRoute(address.getAddress(), address.getPrefix());
                    } catch (IllegalArgumentException e) {
                        if (!address.getAddress().isMulticastAddress()) {
                            throw e;
                        }
                    }
                }
            } else {
                builder.allowFamily(OsConstants.AF_INET6);
            }

            // 1500 unless setMtu2 was called on this config.
            builder.setMtu(this.mtu);
        }
    }
}
