/*
 * Loads one Pangle feed ad through TTAdSdk and reports it to the inherited listener and callback.
 * ensureMainHandler first checks a remote ban config by SDK level and device brand, then requests
 * an ad while the SDK is initialized, no load is running and no unexpired ad is held. The
 * volatile-free loading flag is shared with the SDK callbacks, and initMainHandler clears the held
 * ad and the flag before loading again.
 */
package app.ad2;

import app.config.RemoteConfigManager;

import app.util.Logger;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 穿山甲原生广告
 */
public class PangleNativeAd extends CachedNativeAd {
    private final String adType;
    /**
     * Not read by any method of this class.
     */
    private final List adList;
    private final ArrayList adArrayList;
    private FrameLayout adContainer;
    private TTFeedAd feedAd;

    public PangleNativeAd(Context context, String adId, String adType) {
        this.context = context;
        this.adSource = adId;
        this.adType = adType;
        adList = new ArrayList();
        adArrayList = new ArrayList();
    }

    /**
     * 判断本设备是否允许使用原生广告
     *
     * @return 设备命中屏蔽的系统版本且品牌不在排除列表中时返回false，否则返回true
     */
    private boolean isDeviceAllowed() {
        // Uses the online config, falling back to the offline copy.
        final JSONObject json =
                RemoteConfigManager.getInstance().getOnlineJsonOrOffline(
                        "admob_native_ad_ban_config");
        if (json != null) {
            int versionCode = Build.VERSION.SDK_INT;  //判断设备SDK版本是否命中屏蔽配置

            try {
                JSONArray SDKVersionsArray = json.getJSONArray("ban_sdk_versions");
                if (SDKVersionsArray != null) {
                    for (int i = 0; i < SDKVersionsArray.length(); i++) {
                        // A banned SDK level blocks the device unless Build.BRAND equals one of
                        // "excluded_brands", ignoring case.
                        if (versionCode == SDKVersionsArray.getInt(i)) {   //判断设备品牌是否在排除列表中
                            String brand = Build.BRAND;

                            JSONArray brandsArray = json.getJSONArray("excluded_brands");
                            if (brandsArray != null) {
                                for (int j = 0; j < brandsArray.length(); j++) {
                                    String brandConfigured = brandsArray.getString(j);
                                    if (!TextUtils.isEmpty(brandConfigured) &&
                                            brandConfigured.equalsIgnoreCase(brand)) {  //品牌在排除列表中，不屏蔽
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    }
                }

            } catch (JSONException e) {
            }
        }

        return true;
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        // Clearing the flag lets a blocked device or a stuck load try again, because
        // ensureMainHandler checks !loading.
        this.loading = false;
        clearAd();
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Each cache query is reported, but the answer is always that no ad is cached.
        trackShowInvoke();
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return adType;
    }

    @Override
    public boolean isReadyToShow() {
        // Readiness depends only on holding an unexpired feed ad; adContainer is not checked.
        if (feedAd == null || isExpired()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isLoadingAd() {
        return this.loading;
    }

    public void clearAd() {
        // After this, isReadyToShow is false and the next ensureMainHandler can load.
        if (feedAd != null) {
            feedAd = null;
        }
        adContainer = null;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();

        // A disallowed device gets loading set to true, so isLoadingAd reports true and no request
        // is made until initMainHandler clears the flag.
        if (isDeviceAllowed()) {
            if (isExpired()) {
                trackCacheExpired();
                setSourceTag("auto_load_after_expired");
            }
            if (!loading && !isReadyToShow()) {
                AdSlot slot;
                try {
                    // Without an initialized SDK nothing is requested and loading stays unchanged.
                    if (TTAdSdk.isInitSuccess()) {
                        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(context);
                        slot = new AdSlot.Builder().setCodeId(adSource).build();

                        Logger.warn("ad-pangleNative", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                        // This is set before the request. Only the load callbacks, a failed attempt
                        // or initMainHandler clear it again.
                        loading = true;
                        ttAdNative.loadFeedAd(slot, new TTAdNative.FeedAdListener() {
                            @Override
                            public void onError(int code, String message) {
                                //拉取失败回调

                                loading = false;
                            }

                            @Override
                            public void onFeedAdLoad(List<TTFeedAd> list) {
                                //拉取成功回调
                                if (list != null && !list.isEmpty()) {
                                    // Only the first ad of the list is kept. An empty list still
                                    // ends the load but reports nothing.
                                    feedAd = list.get(0);
                                    trackLoaded();
                                    if (listener != null) listener.onAdLoaded();
                                    if (callback != null) callback.onAdUpdated(PangleNativeAd.this);
                                }
                                loading = false;
                            }
                        });
                        trackLoadStart();
                    }
                } catch (Throwable t) {
                    // Any failure while building or sending the request ends the load so a later
                    // call can retry.
                    loading = false;
                }
            }
        } else {
            loading = true;
        }
    }
}
