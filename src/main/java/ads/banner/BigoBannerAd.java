/*
 * Loads one Bigo banner through the Bigo SDK and reports its lifecycle through BaseAd.
 * ensureMainHandler first initializes the SDK via BigoAgent, and the init callback starts loadAd2
 * unless a load is already running. The inherited canShow and loading flags carry state. loadAd2
 * sets loading, and the load listener clears it and sets canShow on success. The loaded BannerAd
 * gets the shared interaction listener, which forwards clicks, impressions and errors.
 */
package ads.banner;

import android.content.Context;
import android.view.View;

import ad.BaseAd;

import ads.agent.BigoAgent;

import app.util.Logger;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.api.Ad;
import sg.bigo.ads.api.AdBid;
import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.AdSize;
import sg.bigo.ads.api.BannerAd;
import sg.bigo.ads.api.BannerAdLoader;
import sg.bigo.ads.api.BannerAdRequest;

public class BigoBannerAd extends BaseAd {

    private BannerAd bannerAd;
    private boolean wide = false;

    /**
     * Attached to each loaded banner in onBannerLoaded. Errors here notify the listener but leave
     * canShow unchanged and are not tracked as load failures.
     */
    private final AdInteractionListener interactionListener = new AdInteractionListener() {
        @Override
        public void onAdClicked() {
            Logger.warn("BigoBannerAd", "click ad,  %s", describe());
            if (listener != null) {
                listener.onAdClicked();
            }
            trackClick();
        }

        @Override
        public void onAdClosed() {
            Logger.warn("BigoBannerAd", "onAdClosed,  %s", describe());
        }

        @Override
        public void onAdError(AdError error) {
            Logger.warn("BigoBannerAd", "onAdError ad, %s , %s , %s", describe(), error.getCode(), error.getMessage());
            if (listener != null) {
                listener.onError();
            }
        }

        @Override
        public void onAdImpression() {
            Logger.warn("BigoBannerAd", "show ad,  %s", describe());
            if (listener != null) {
                listener.onAdImpression();
            }
            trackShowSuccess();
        }

        @Override
        public void onAdOpened() {
            Logger.warn("BigoBannerAd", "onAdOpened,  %s", describe());
        }
    };

    public BigoBannerAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    @Override
    public boolean hasCachedAd() {
        return false;
    }

    @Override
    public String getAdId() {
        return this.adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "banner_bigo";
    }

    @Override
    public boolean isReadyToShow() {
        // True only between a successful load and the next load start or load error.
        return canShow;
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();

        // Loading waits for initialization. The loading check sits inside the callback, so a call
        // made while a load runs does nothing once init completes.
        BigoAgent.initialize(context, new BigoAdSdk.InitListener() {
            @Override
            public void onInitialized() {
                if (loading) {
                    return;
                }
                Logger.warn("BigoBannerAd", "load ad, %s", describe());
                loadAd2();
            }
        });
    }

    private void loadAd2() {
        trackLoadStart();
        // Flags are set before the request, so isReadyToShow is false and isLoadingAd is true
        // until a listener callback arrives.
        canShow = false;
        loading = true;
        BannerAdRequest request = new BannerAdRequest.Builder()
                .withSlotId(getAdId())
                .withAdSizes(isWide() ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER)
                .build();

        BannerAdLoader loader = new BannerAdLoader.Builder()
                .withAdLoadListener(new AdLoadListener() {

                    public void onBannerLoaded(BannerAd bannerAd) {
                        BigoBannerAd.this.bannerAd = bannerAd;
                        double ecmPrice = 0;
                        // The price comes from the bid when one exists. Without a bid, the stored
                        // ecm price is left unchanged and the log shows 0.
                        AdBid adBid = BigoBannerAd.this.bannerAd.getBid();
                        if (adBid != null) {
                            ecmPrice = adBid.getPrice();
                            setEcmPrice(ecmPrice);
                        }
                        Logger.warn("BigoBannerAd", "load ad success, %s , ecmPrice: %s", describe(), ecmPrice);
                        BigoBannerAd.this.bannerAd.setAdInteractionListener(interactionListener);
                        canShow = true;
                        loading = false;
                        trackLoaded();
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The SDK delivers a generic Ad, which is cast to BannerAd and handled by
                        // onBannerLoaded.
                        onBannerLoaded((BannerAd) ad);
                    }


                    @Override
                    public void onError(AdError error) {
                        Logger.warn("BigoBannerAd", "load ad error %d, %s, bigType %b", error.getCode(), describe(), wide);
                        canShow = false;
                        loading = false;
                        trackLoadFail(String.valueOf(error.getCode()));
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                })
                .build();
        loader.loadAd(request);
    }

    /**
     * Null until a banner has loaded.
     */
    public View getView() {
        if (bannerAd != null) {
            return bannerAd.adView();
        }
        return null;
    }

    public void destroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    public boolean isWide() {
        return wide || isClosed();
    }

    public void setWide(boolean wide) {
        this.wide = wide;
    }


    public void showView() {
        if (bannerAd.adView() != null) {
            bannerAd.adView().setVisibility(View.VISIBLE);
        }
    }

}
