/*
 * Shows a ready native ad full screen, looked up by the id passed in the intent extra. onCreate
 * inflates the ad into the container and wires the close button to finish; any other outcome
 * finishes at once. onDestroy closes the ad, and insets are applied once the window is attached.
 */
package co.mellevel.lib.ad;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import ad.BaseAd;
import app.ad2.BigoNativeFullAd;
import app.util.Logger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class BigoNativeAdActivity extends Activity {

    private BigoNativeFullAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bigo_native);

        Intent intent = getIntent();
        String adId = intent.getStringExtra("bigo_native_ad_id");
        try {
            // The ad is read with get, not removed, so it stays in the shared map while it is
            // shown here. A missing id, another ad class or an ad that is not ready leads to
            // finish.
            BaseAd bigoAd = AdConfigManager.adInstances.get(adId);
            if (bigoAd instanceof BigoNativeFullAd && bigoAd.isReadyToShow()) {
                nativeAd = (BigoNativeFullAd) bigoAd;
                ViewGroup container = findViewById(R.id.bigo_ad_container);
                nativeAd.inflateAdView(container);
                nativeAd.setCloseListener(this::onCloseClicked);
                return;
            }
            finish();
        } catch (Exception e) {
            Logger.error("BigoNativeAdActivity", "onCreate : %s ", e.getMessage());
        }
        // Reached after the not-ready path and after any exception, so the activity does not stay
        // open without an ad.
        finish();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (nativeAd != null) {
            nativeAd.closeAd();
        }
    }

    /**
     * Pads the content root by the system bar insets, and uses the keyboard inset for the bottom
     * while the keyboard is open. For example, a 48 px navigation bar with a 700 px keyboard gives
     * a bottom padding of 700. The insets are returned without being consumed.
     */
    protected void applyWindowInsets() {
        final View contentRoot = findViewById(android.R.id.content);
        if (contentRoot == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, insets) -> {
            final Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            final Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(
                    safeInsets.left,
                    safeInsets.top,
                    safeInsets.right,
                    imeInsets.bottom > 0 ? imeInsets.bottom : safeInsets.bottom
            );
            return insets;
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyWindowInsets();
    }
}
