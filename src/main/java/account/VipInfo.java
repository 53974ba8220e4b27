package account;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * VIP state of the user as the server reports it (account status, order verification, rewards).
 * The JSON names are the server's, so an order-verification reply parses straight into it through
 * Gson; times are server milliseconds.
 */
public class VipInfo {
    @SerializedName("product_id")
    private String productId;
    @SerializedName("product_name")
    private String productName;
    @SerializedName("product_period")
    private String productPeriod;
    @SerializedName("expire_at_ms")
    private long expireTime;
    @SerializedName("effective_at_ms")
    private long effectiveTime;
    @SerializedName("start_at_ms")
    private long startTime;
    @SerializedName("response_at_ms")
    private long responseTime;
    @SerializedName("auto_renew_status")
    private int autoRenew;
    @SerializedName("in_grace_period")
    private int inGracePeriod;
    @SerializedName("is_trial")
    private int trial;
    @SerializedName("is_renewal")
    private int renewal;
    @SerializedName("max_bind_count")
    private int maxBindCount;
    @SerializedName("platform")
    private int platform;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("level")
    private int level;
    @SerializedName("status")
    private int status;
    @SerializedName("countries")
    private List<String> countries;
    @SerializedName("streaming")
    private List<String> streaming;
    @SerializedName("order_status")
    private String orderStatus;

    /**
     * sub, consume, ad_video, bonus …
     */
    @SerializedName("type")
    public String type;
    @SerializedName("vip_type")
    public String vipType;
    @SerializedName("vip_category")
    public String vipCategory;

    /**
     * Still VIP while the expiry lies ahead of the device clock.
     */
    public boolean isVip() {
        return expireTime > System.currentTimeMillis();
    }

    /**
     * Derives the reported category and order status from the product fields set before it: a
     * trial counts as "trial", otherwise the type; a subscription is "grace_period" while in grace,
     * else "auto_renew" or "cancelled".
     */
    public void refresh() {
        vipCategory = trial > 0 ? "trial" : type;
        if (!"sub".equals(type)) {
            orderStatus = "";
        } else if (inGracePeriod > 0) {
            orderStatus = "grace_period";
        } else {
            orderStatus = autoRenew > 0 ? "auto_renew" : "cancelled";
        }
    }

    public void addCountry(String country) {
        if (countries == null) {
            countries = new ArrayList<>();
        }
        countries.add(country);
    }

    public void addStreaming(String name) {
        if (streaming == null) {
            streaming = new ArrayList<>();
        }
        streaming.add(name);
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(long effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setResponseAtMs(long responseTime) {
        this.responseTime = responseTime;
    }

    public boolean isAutoRenew() {
        return autoRenew > 0;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew ? 1 : 0;
    }

    public void setInGracePeriod(int inGracePeriod) {
        this.inGracePeriod = inGracePeriod;
    }

    public void setTrial(int trial) {
        this.trial = trial;
    }

    public boolean isRenewal() {
        return renewal > 0;
    }

    public void setMaxBindCount(int maxBindCount) {
        this.maxBindCount = maxBindCount;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductPeriod(String productPeriod) {
        this.productPeriod = productPeriod;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The payment platform the order came from (0 none).
     */
    public int getOrderSource() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getOrderStatus() {
        return TextUtils.isEmpty(orderStatus) ? "" : orderStatus;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getVipLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
