// Stand-in for the InMobi SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;

/** A banner View: load answers onAdLoadSucceeded (or a failure); an impression when attached. */
public class InMobiBanner extends FrameLayout {
    private final long placementId;
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) listener.onAdImpression(InMobiBanner.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(InMobiBanner.this, new HashMap<>());
        });
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (!InMobiSdk.isSDKInitialized() || placementId <= 0) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("not initialized or bad placement id"));
            } else {
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
