// Stand-in for the Pangle SDK (open_ad_sdk, an AAR) (not on Maven Central): only the members this app calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class TTNativeExpressAd {
    private final Context context;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context) {
        this.context = context;
    }

    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("price", 0.0);
        return info;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Renders a plain View; onAdShow comes when it is attached to a window. */
    public void render() {
        TTAdNative.post(() -> {
            if (listener == null) return;
            View view = new FrameLayout(context);
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (listener != null) listener.onAdShow(v, 1);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(v, 1);
            });
            listener.onRenderSuccess(view, 320, 50);
        });
    }

    public void destroy() {
        listener = null;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
