/*
 * Loads one AppNext offer by calling its offer wall API server to server, then fetches the offer's
 * icon and wide image and reports success once both are ready. ensureMainHandler starts a load on
 * SingleExecutor. requestAd builds the query from the client IP, user agent and device id. Its
 * OkHttp callback parses the first app, fills the public fields through applyBean, and takes each
 * image from the cache directory or the network. The loaded, imageLoaded and iconLoaded flags are
 * shared across these threads; notifyAdLoaded posts onLoadSuccess only when isReadyToShow holds,
 * and failures go through onLoadError, which clears the state and may restart the load.
 */
package app.ad2;

import app.ads.AdCache;
import app.ads.AdClickHandler;
import app.util.JsonUtil;
import app.util.ListUtils;
import app.util.Logger;
import app.util2.BitmapUtil;
import app.util2.UriUtil;
import app.vpn.VpnSettings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.config.AppNextApiInnerBean;
import co.mellevel.lib.ad.config.AppNextApiRespBean;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.stat.executor.SingleExecutor;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ad.AdListenerAdapter;
import ad.BaseAd;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.image.ImageLoadCallback;
import app.image.ImageLoader;

/**
 * 通过 s2s 方式请求 AppNext 广告。
 * 华为设备以 OAID、其他设备以 GAID 作为 did 上传。
 */
public abstract class AppNextNativeAd extends BaseAd {
    private static final String TAG = "TAG-AppNextApiNativeAd";
    /** System property with another offer wall URL (e.g. a stand-in on this machine). */
    public static final String OFFER_WALL_URL_PROPERTY = "appnext.offerwall.url";

    /**
     * True from the start of a load until the API reply arrives or onLoadError or onLoadSuccess
     * clears it; isLoadingAd reports it.
     */
    private volatile boolean loading2 = false;

    /**
     * Set once the API returns an app; the image failure callbacks check it to see whether this
     * load is still live, since onLoadError clears it.
     */
    private volatile boolean loaded = false;
    /**
     * Each flag is set by its image step, from the cache file or a download; isReadyToShow
     * requires the flag for every non-empty URL.
     */
    volatile boolean imageLoaded = false;
    volatile boolean iconLoaded = false;
    /**
     * The file names are the last path segments of the image URLs and name the copies in the
     * cache's pic directory, which deleteCachedImages removes after the ad is dismissed.
     */
    private String packageName, iconFileName, imageFileName, appUrl;
    private String impressionUrl;
    private String marketUrl;
    public String title;
    public String description;
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    public String buttonText;
    public String iconUrl;
    public String imageUrl;


    public String videoUrl;

    /**
     * Built lazily by getHttpClient and shared by the ad request and the impression report.
     */
    private volatile OkHttpClient httpClient = null;

    /**
     * adId is kept as adSource and sent as the id query parameter of each request.
     */
    public AppNextNativeAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
        resetState2();
    }

    /**
     * Clears every offer field and flag and also drops the listener, so a listener has to be set
     * again after any reset, such as after each load error.
     */
    private void resetState2() {
        packageName = null;
        iconFileName = null;
        imageFileName = null;
        description = null;
        iconBitmap = null;
        imageBitmap = null;
        iconUrl = null;
        imageUrl = null;
        buttonText = null;
        appUrl = null;
        loading2 = false;
        loaded = false;
        title = null;
        imageLoaded = false;
        iconLoaded = false;
        listener = null;
        videoUrl = null;
        impressionUrl = null;
        marketUrl = null;
    }

    /**
     * Unless the ad is already displayed (ready), drops the previous offer data and starts a fresh
     * load; onLoadError calls this to retry.
     */
    @Override
    public void initMainHandler() {
        super.initMainHandler();
        if (ready) return;
        resetState2();
        ensureMainHandler();
    }

    @Override
    public abstract String getFormatPlatform();

    @Override
    public String getAdId() {
        return adSource;
    }

    /**
     * A displayed ad stays ready. Otherwise it needs an unexpired load, at least one image URL and
     * the image for each non-empty URL; e.g. with an icon URL set and an empty image URL only
     * iconLoaded is needed.
     */
    @Override
    public boolean isReadyToShow() {
        if (ready) return true;
        if (isExpired()) return false;
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) return false;
        return loaded && (TextUtils.isEmpty(imageUrl) || imageLoaded) && (TextUtils.isEmpty(iconUrl) || iconLoaded) && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading2;
    }

    /**
     * Returns without loading when no activity is set, the ad is displayed, or an offer is already
     * loaded; expiry is tracked and tagged before the loaded check.
     */
    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (getActivity() == null || ready) {
            return;
        }

        Logger.warn(TAG, "--call load %s ad, id %s, placement %s", getFormatPlatform(), adSource, getPlacementName());
        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }
        if (loaded) {
            return;
        }

        loading2 = true;
        // Starts the OAID lookup in the background, so it may not be cached yet when requestAd
        // builds this request.
        requestHuaweiOaid();
        trackLoadStart();
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        };
        // The request runs off the caller's thread because requestAd may block while looking up
        // the Google advertising id.
        SingleExecutor.getInstance().execute(loadTask);
    }

    /**
     * 在华为设备上异步获取 OAID 并缓存，请求广告时作为 did 上传
     */
    private void requestHuaweiOaid() {
        if (!isHuaweiDevice()) return;
        String oaid = AdCache.getString(context, "device_oa_id");
        // Skips the lookup once a non-empty OAID is cached.
        if (!TextUtils.isEmpty(oaid)) return;
        PriorityExecutor.getInstance().execute(() -> fetchOaid());
    }

    public void requestAd() {
        // The client's public IP, as the API's server list reported it (user_ip). Without it the
        // request is not sent and the load counts as a failure, which may trigger a retry.
        String clientIp = VpnSettings.getUserIp(context);
        if (TextUtils.isEmpty(clientIp)) {
            onLoadError("Client IP cannot be empty");
            return;
        }

        // Each entry becomes a query parameter appended to the base URL, so HashMap iteration
        // decides the parameter order.
        Map<String, String> args = new HashMap<>(8);
        args.put("pimp", "1");
        args.put("tid", "API");
        args.put("id", adSource);
        args.put("ip", clientIp);
        args.put("uagent", WebSettings.getDefaultUserAgent(context));
        args.put("s2s", "1");
        // Huawei Devices , did：OAID
        // Other Devices, did：GAID
        try {
            if (isHuaweiDevice()) {
                String oaid = AdCache.getString(context, "device_oa_id");
                // The OAID may still be missing here if fetchOaid has not finished; it is sent as
                // it is.
                args.put("did", oaid);
            } else {
                String gaid = AdCache.getString(context, "play_service_id2");
                if (!TextUtils.isEmpty(gaid)) {
                    args.put("did", gaid);
                } else {
                    // With no cached GAID, the Google Play services lookup runs on this thread;
                    // any exception it throws falls to the catch below and ends the load.
                    com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info =
                            com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
                    args.put("did", info.getId());
                }
            }


            // The system property, when set, replaces the default endpoint, e.g. to point at a
            // local server.
            String partUrl = System.getProperty(OFFER_WALL_URL_PROPERTY, "https://global.appnext.com/offerWallApi.aspx?");
            for (Map.Entry<String, String> entry : args.entrySet()) {
                partUrl = UriUtil.appendParamToUrl(partUrl, entry.getKey(), entry.getValue());
            }

            Logger.debug(TAG, "call request: %s", partUrl);
            Request request = new Request.Builder().url(partUrl).build();
            Call call = getHttpClient().newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures count as load errors and may trigger a retry.
                    AppNextNativeAd.this.onLoadError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    loading2 = false;
                    Logger.debug(TAG, "onResponse,  code = %s ", response.code());
                    try {
                        String body = response.body().string();
                        Logger.info(TAG, "costMs: %s,  body :%s", response.receivedResponseAtMillis() - response.sentRequestAtMillis(), body);
                        AppNextApiRespBean respBean = JsonUtil.fromJson(body, AppNextApiRespBean.class);
                        // Only the first app of the reply is used; a failed parse or an empty list
                        // counts as no fill.
                        if (respBean == null || ListUtils.getFirst(respBean.getApps()) == null) {
                            AppNextNativeAd.this.onLoadError("No fill");
                        } else {
                            // loaded is set before the images so that their callbacks and
                            // isReadyToShow treat the offer as live.
                            loaded = true;
                            applyBean(ListUtils.getFirst(respBean.getApps()));
                            // The wide image is tried first; if it fails at once (empty URL or out
                            // of memory), onLoadError clears loaded and the icon step is skipped.
                            loadBigImage();
                            if (loaded) loadIconImage();
                        }
                    } catch (IOException e) {
                        AppNextNativeAd.this.onLoadError(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            loading2 = false;
            if (listener != null) listener.onError();
            onLoadError(e.getMessage());
        }
    }

    /**
     * Double-checked locking on the volatile field builds a single client with 10 second connect
     * and read timeouts.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (this) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
                }
            }
        }
        return httpClient;
    }

    /**
     * A null bean resets all state; otherwise copies the offer fields and derives each cache file
     * name from the last path segment of its URL.
     */
    private void applyBean(AppNextApiInnerBean apiRespBean) {
        if (apiRespBean == null) {
            resetState2();
        } else {
            packageName = apiRespBean.getAndroidPackage();
            title = apiRespBean.getTitle();
            description = apiRespBean.getDesc();
            iconUrl = apiRespBean.getUrlImg();
            imageUrl = apiRespBean.getUrlImgWide();
            iconFileName = UriUtil.getLastPathSegment(iconUrl);
            imageFileName = UriUtil.getLastPathSegment(imageUrl);
            buttonText = apiRespBean.getButtonText();
            appUrl = apiRespBean.getUrlApp();
            videoUrl = apiRespBean.getUrlVideo30SecHigh();
            impressionUrl = apiRespBean.getPixelImp();
            marketUrl = apiRespBean.getMarket_url();
        }
    }

    /**
     * Reads the icon from its cache file when present; otherwise downloads it, and the callback
     * saves it to that path.
     */
    private void loadIconImage() {
        if (TextUtils.isEmpty(iconFileName) || TextUtils.isEmpty(iconUrl)) {
            onLoadError("imageUrl cannot be empty");
            return;
        }

        // Icon and wide image share the pic directory, so offers whose URLs end in the same file
        // name reuse one file.
        String cacheDir = context.getCacheDir().getPath() + "/pic/";
        String filePath = cacheDir + iconFileName;
        File checkFile = new File(filePath);
        Logger.debug(TAG, "getIconImage  %s  [ isExist : %s ]", filePath, checkFile.exists());
        if (checkFile.exists()) {
            iconBitmap = BitmapFactory.decodeFile(filePath);
            iconLoaded = true;
            // notifyAdLoaded goes on only if isReadyToShow already holds, so whichever image
            // finishes last triggers success.
            notifyAdLoaded();
            return;
        }
        loadIconBitmap(filePath);
    }

    private void loadBigImage() {
        if (TextUtils.isEmpty(imageFileName) || TextUtils.isEmpty(imageUrl)) {
            onLoadError("imageUrl cannot be empty");
            return;
        }
        String cacheDir = context.getCacheDir().getPath() + "/pic/";
        String filePath = cacheDir + imageFileName;
        File checkFile = new File(filePath);
        Logger.info(TAG, "getBigImage  %s  [ isExist : %s ]", filePath, checkFile.exists());
        if (checkFile.exists()) {
            try {
                imageBitmap = BitmapFactory.decodeFile(filePath);
                imageLoaded = true;
                notifyAdLoaded();
            } catch (OutOfMemoryError error) {
                imageLoaded = false;
                onLoadError(error.getMessage());
            }
            return;
        }
        loadImageBitmap(filePath);
    }

    void loadIconBitmap(final String filePath) {
        Logger.info(TAG, "loadIconBitmap url = %s", iconUrl);
        ImageLoader.load(context.getApplicationContext(), iconUrl, new ImageLoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                iconBitmap = bitmap;
                iconLoaded = true;
                boolean result = BitmapUtil.saveBitmap(filePath, bitmap);
                Logger.info(TAG, "saveIconImage: %s", result);
                // Success is reported here only if the wide image is already in; otherwise that
                // image's step reports it.
                if (imageLoaded) notifyAdLoaded();
            }

            @Override
            public void onFailed() {
                Logger.error(TAG, "Icon LoadError , bigImageIsLoaded = %s", imageLoaded);
                iconLoaded = false;
                // Icon failure ends the load through onLoadError, which resets state and may
                // retry, unless a wide image failure has already ended this load.
                if (loaded) onLoadError("iconLoadError");
            }
        });
    }

    void loadImageBitmap(final String filePath) {
        Logger.info(TAG, "loadImageBitmap url = %s", imageUrl);
        ImageLoader.load(context.getApplicationContext(), imageUrl, new ImageLoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                imageBitmap = bitmap;
                imageLoaded = true;
                boolean result = BitmapUtil.saveBitmap(filePath, bitmap);
                Logger.info(TAG, "saveBigImageBitmap: %s", result);
                // Success is reported here only if the icon is already in; otherwise the icon's
                // step reports it.
                if (iconLoaded) notifyAdLoaded();
            }

            @Override
            public void onFailed() {
                Logger.error(TAG, "Big LoadError, iconIsLoaded = %s", iconLoaded);
                imageLoaded = false;
                // Wide image failure ends the load through onLoadError, which resets state and may
                // retry, unless an icon failure has already ended this load.
                if (loaded) onLoadError("imageLoadError");
            }
        });
    }

    /**
     * Posts to the main handler so onLoadSuccess and the listener callbacks run there; returns
     * quietly while an image is still pending.
     */
    private void notifyAdLoaded() {
        if (!isReadyToShow()) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "notifyAdLoaded adListener = %s , adListenerImpl = %s", listener, callback);
                onLoadSuccess();
            }
        });
    }

    /**
     * Listener handed to the rendering side; on dismissal it deletes the cached images, resets the
     * ad and clears ready before autoLoadAfterShow.
     */
    public final AdListenerAdapter adEventListener = new AdListenerAdapter() {
        @Override
        public void onAdDismissed() {
            super.onAdDismissed();
            Logger.warn(TAG, "close %s ad, id %s, placement %s", getFormatPlatform(), adSource, getPlacementName());
            deleteCachedImages();
            resetState2();
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            ready = false;
            autoLoadAfterShow(AppNextNativeAd.this);
            listener = null;
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            onDisplay();
        }

        // An error from the rendering side discards the offer without counting as a load failure
        // or a retry.
        @Override
        public void onError() {
            super.onError();
            resetState2();
        }
    };

    /**
     * Deletes only the files in the pic directory whose names match one of this offer's two file
     * names.
     */
    private void deleteCachedImages() {
        if (TextUtils.isEmpty(iconFileName) && TextUtils.isEmpty(imageFileName)) return;
        String cacheDir = context.getCacheDir().getPath() + "/pic/";
        File cacheDirFile = new File(cacheDir);
        File[] files = cacheDirFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (TextUtils.equals(iconFileName, file.getName())
                        || TextUtils.equals(imageFileName, file.getName())) {
                    Logger.info(TAG, "The image [ %s ] has been Deleted!", file.getName());
                    file.delete();
                }
            }
        }
    }

    /**
     * Opens the market URL if present, else the app URL; offers with a package name go through
     * AdClickHandler, others through a VIEW intent in a new task, and errors while opening are
     * ignored.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.warn(TAG, "click %s ad, id %s, placement %s ", getFormatPlatform(), adSource, getPlacementName());
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            trackClick();
            if (listener != null) listener.onAdClicked();
            String clickUrl = !TextUtils.isEmpty(marketUrl) ? marketUrl : appUrl;
            if (TextUtils.isEmpty(clickUrl)) {
                Logger.error(TAG, "onClick Error : ClickUrl cannot be Empty.");
                return;
            }
            try {
                if (!TextUtils.isEmpty(packageName)) {
                    AdClickHandler.openUrl(context, clickUrl);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Marks the ad as shown, which makes isReadyToShow true and stops initMainHandler and
     * ensureMainHandler from loading until dismissal clears ready.
     */
    public void onDisplay() {
        Logger.warn(TAG, "display %s ad, id %s, placement %s", getFormatPlatform(), adSource, getPlacementName());

        AdConfigManager.getInstance(context).setFinishOnStop(false);
        trackShowSuccess();
        ready = true;
        if (listener != null) listener.onAdImpression();
        if (callback != null) callback.onAdRegistered(AppNextNativeAd.this);
    }

    /**
     * Resets the offer and, while retryCount is below loadRetryCount, starts another load; e.g.
     * with loadRetryCount 2, two retries follow the first failure, and onLoadSuccess sets the
     * count back to 0.
     */
    public void onLoadError(String errMsg) {
        loading2 = false;
        Logger.info(TAG, "load %s ad error : %s, id %s, placement %s", getFormatPlatform(), errMsg, getAdId(), getPlacementName());
        if (listener != null) listener.onError();
        trackLoadFail(errMsg);
        resetState2();
        if (retryCount < loadRetryCount) {
            retryCount++;
            initMainHandler();
        }
    }

    public void onLoadSuccess() {
        loading2 = false;
        loaded = true;
        Logger.info(TAG, "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
        trackLoaded();
        retryCount = 0;
        if (listener != null) listener.onAdLoaded();
        if (callback != null) callback.onAdUpdated(this);
    }

    /**
     * Attaches the click handler; its view's context starts the intent when no package name is
     * known.
     */
    public void registerClick(View view) {
        view.setOnClickListener(clickListener);
    }

    /**
     * 上报广告展示
     */
    public void reportImpression() {
        // Requests the offer's impression pixel URL on each call; the outcome is only logged.
        if (TextUtils.isEmpty(impressionUrl)) return;
        Request request = new Request.Builder().url(impressionUrl).build();
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "reportImpression onFailure :%s", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.debug(TAG, "reportImpression onResponse : %s", response.isSuccessful());
            }
        });
    }

    /**
     * Runs on PriorityExecutor and stores the OAID only when it is non-empty, so the next load
     * tries the lookup again.
     */
    private void fetchOaid() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String oaid = info.getId();
            Logger.info(TAG, "getHuaweiOAID: %s", oaid);
            if (!TextUtils.isEmpty(oaid)) {
                AdCache.putString(context, "device_oa_id", oaid);
            }
        } catch (IOException e) {
            Logger.error(TAG, "Error getHuaweiOAID: %s", e.getMessage());
        }
    }

    /**
     * HarmonyOS counts as Huawei, as does a manufacturer or brand equal to HUAWEI in any letter
     * case.
     */
    public static boolean isHuaweiDevice() {
        if (isHarmonyOs()) return true;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return ("HUAWEI".equalsIgnoreCase(manufacturer) || "HUAWEI".equalsIgnoreCase(brand));
    }

    /**
     * Reads the OS brand by reflection on a Huawei system class; any failure, such as the class
     * being absent, means not HarmonyOS.
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            if (osBrand != null) return "harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
        }
        return false;
    }
}
