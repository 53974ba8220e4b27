/*
 * Builds a Gson-serialized report about requests made through API proxies. One ProxySummary
 * carries device and user fields, and its data list holds one ProxyData per request.
 * withCommonData fills the shared fields from device info, settings and VpnUserState, and callers
 * then append results with addData.
 */
package co.mellevel.lib.model;

import app.util.DeviceInfo;

import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;

import co.mellevel.lib.proxy.core.ApiProxy;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Keep
public class ProxySummary {

    @SerializedName("app_uuid")
    public String appUuid;

    @SerializedName("channel_name")
    public String channelName;

    @SerializedName("user_ip")
    public String userIp;

    @SerializedName("user_id")
    public Integer userId;

    @SerializedName("user_country")
    public String userCountry;

    @SerializedName("uuid_create_time")
    public long uuidCreateTime;

    @SerializedName("log_ms")
    public long logMs;  //日志生成的时候

    @SerializedName("data")
    public List<ProxyData> data;

    public ProxySummary(String country, long logMs) {
        this.userCountry = country;
        this.logMs = logMs;
    }

    /**
     * Creates the list lazily, so data stays null, and is left out of Gson output by default,
     * until the first entry is added.
     */
    public void addData(ProxyData data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.add(data);
    }

    /**
     * userId and uuidCreateTime are set only when VpnUserState.userInfo exists, and otherwise stay
     * null and 0; userIp takes VpnUserState.userToken only when it is non-empty.
     */
    public static ProxySummary withCommonData(Context context) {
        ProxySummary summary = new ProxySummary(DeviceInfo.getRegion(context), System.currentTimeMillis());
        if (VpnUserState.userInfo != null) {
            summary.userId = VpnUserState.userInfo.userId;
            summary.uuidCreateTime = VpnSettings.getActivateTime(context);
        }

        if (!TextUtils.isEmpty(VpnUserState.userToken)) {
            summary.userIp = VpnUserState.userToken;
        }

        summary.appUuid = VpnSettings.getOrCreateUuid(context);
        summary.channelName = DeviceInfo.getChannel(context);
        return summary;
    }

    @Keep
    public static class ProxyData {

        @SerializedName("proxy_cert")
        public String proxyCert;

        @SerializedName("start_ms")
        public long startMs;  //请求开始时刻

        @SerializedName("cost_ms")
        public Integer costMs;

        @SerializedName("uri")
        public String uri;

        @SerializedName("code")
        public Integer code;

        @SerializedName("fetched_timestamp")
        public long fetchedTimestamp;

        @SerializedName("proxy_ip")
        public String proxyIp;

        @SerializedName("proxy_source")
        public String proxySource;

        @SerializedName("error_msg")
        public String errorMsg;

        private ProxyData() {
        }

        /**
         * Same as the full overload, with a fetchedTimestamp of 0.
         */
        public static ProxyData newInstance(long timeStamp, String url, ApiProxy proxy, int code, String msg) {
            return newInstance(timeStamp, url, proxy, 0L, code, msg);
        }

        /**
         * Returns null for an empty url, so callers must check the result before addData. proxy
         * must be non-null, since its cert and source name are read.
         */
        public static ProxyData newInstance(long timeStamp, String url, ApiProxy proxy, long fetchedTimestamp, int code, String msg) {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            ProxyData data = new ProxyData();
            data.startMs = timeStamp;
            data.proxyCert = proxy.getCert();
            data.proxySource = proxy.getSourceName();
            data.fetchedTimestamp = fetchedTimestamp;
            data.code = code;
            data.errorMsg = msg;
            // timeStamp must come from System.currentTimeMillis at request start: a request
            // started 1200 ms ago gives costMs 1200.
            data.costMs = (int) (System.currentTimeMillis() - timeStamp);

            // The url's host goes to proxyIp, and its path, without query or fragment, goes to
            // uri.
            Uri uri = Uri.parse(url);
            data.proxyIp = uri.getHost();
            data.uri = uri.getPath();
            return data;
        }
    }
}
