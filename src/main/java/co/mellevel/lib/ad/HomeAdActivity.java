/*
 * Shows one HomeFullAd full screen. onCreate either builds a fresh ad from the content_id extra or
 * looks one up in AdConfigManager.adInstances by the home_ad_id extra, picks a layout from its
 * layoutType, fills it, and reports the impression and registration. While the ad is shown it is
 * in test mode. Closing through either close button or back releases the ad, tells its listener it
 * was dismissed, clears test mode and reinitialises its handler. Any failure during setup just
 * finishes the activity.
 */
package co.mellevel.lib.ad;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ad.BaseAd;
import ad.fullscreen.HomeFullAd;

public class HomeAdActivity extends Activity {

    /**
     * Null until onCreate accepts an ad, and reset to null once onBackPressed has cleaned it up,
     * so the cleanup runs at most once.
     */
    private HomeFullAd currentAd;

    private void onCloseButtonClick(View view) {
        onBackPressed();
    }

    private void onCloseAdClick(View view) {
        onBackPressed();
    }

    /**
     * Fills layout 1 from the ad's text and bitmaps. The action view both shows clickUrl and is
     * bound as the ad view, and both picture views show the same image bitmap.
     */
    private void populateAd1() {
        ImageView imgIcon = this.findViewById(R.id.imageViewAdIcon);
        TextView tvAppName = this.findViewById(R.id.textViewAppName);
        TextView tvAppDesc = this.findViewById(R.id.textViewAppDesc);
        TextView tvAction = this.findViewById(R.id.textViewAction);
        this.findViewById(R.id.closeAdImageView).setOnClickListener(this::onCloseButtonClick);

        tvAppName.setText(currentAd.title);
        tvAppDesc.setText(currentAd.description);
        tvAction.setText(currentAd.clickUrl);
        imgIcon.setImageBitmap(currentAd.iconBitmap);

        // bind AdView
        currentAd.bindAdView(tvAction);
        // getIdentifier returns 0 when no drawable named native_ad_btn exists, and the layout's
        // own background then stays.
        int buttonBg = this.getResources().getIdentifier("native_ad_btn", "drawable", this.getPackageName());
        if (buttonBg != 0) {
            tvAction.setBackgroundResource(buttonBg);
        }

        ImageView imgPicShadow = this.findViewById(R.id.imageViewAdPicShadow);
        imgPicShadow.setImageBitmap(currentAd.imageBitmap);
        ImageView imgPicture1 = this.findViewById(R.id.imageViewAdPic);
        imgPicture1.setImageBitmap(currentAd.imageBitmap);
    }

    /**
     * Layout 3 shows only the image, which is also the bound ad view.
     */
    private void populateAd3() {
        this.findViewById(R.id.closeAdImageView).setOnClickListener(this::onCloseAdClick);

        ImageView imgAdPic = this.findViewById(R.id.adImageView);
        imgAdPic.setImageBitmap(currentAd.imageBitmap);

        // bind AdView
        currentAd.bindAdView(imgAdPic);
    }

    /**
     * Pads the content root by the system bars, using the IME inset for the bottom when it is
     * positive. Example: an ime bottom of 0 with a nav bar of 48 gives a bottom padding of 48, and
     * an ime bottom of 700 gives 700.
     */
    protected void applyWindowInsets() {
        View root = findViewById(android.R.id.content);
        if (root == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottomPadding = ime.bottom;
            if (bottomPadding <= 0) bottomPadding = systemBars.bottom;
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
            // Insets are returned as received, so child views still get them.
            return insets;
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyWindowInsets();
    }

    @Override
    public void onBackPressed() {
        // Dismissal is reported after release, and setTestMode(false) undoes the flag set in
        // onCreate before the handler is reinitialised.
        if (currentAd != null) {
            currentAd.release();

            if (currentAd.listener != null) {
                currentAd.listener.onAdDismissed();
                currentAd.listener = null;
            }
            currentAd.setTestMode(false);
            currentAd.initMainHandler();
            currentAd = null;
        }
        // Any exception from the platform back handling is ignored.
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pid = getIntent().getStringExtra("home_ad_id");
        try {
            String cid = getIntent().getStringExtra("content_id");
            BaseAd ad;
            // A content id creates a standalone ad instead of using a shared instance. That ad
            // must still report ready to show straight away, or the activity closes.
            if (!TextUtils.isEmpty(cid)) {
                HomeFullAd cAd = new HomeFullAd(this, "", cid);
                cAd.ensureMainHandler();
                ad = cAd;
            } else {
                ad = (BaseAd) AdConfigManager.adInstances.get(pid);
            }
            // A missing instance, a non-HomeFullAd, or an ad not ready to show ends the activity
            // without any callback.
            if (!(ad instanceof HomeFullAd) || !ad.isReadyToShow()) {
                finish();
                return;
            }
            this.currentAd = (HomeFullAd) ad;

            // Layout types 2, 4, 5 and 6 are not shown here. Type 3 uses the image-only layout,
            // and any other value needs both the icon and image bitmaps.
            if (this.currentAd.layoutType == 4 ||
                    this.currentAd.layoutType == 5 ||
                    this.currentAd.layoutType == 6 ||
                    this.currentAd.layoutType == 2) {
                // fallback
                finish();
                return;
            } else if (this.currentAd.layoutType == 3) {
                this.setContentView(R.layout.activity_home_ad3);
                this.populateAd3();
            } else {
                if (this.currentAd.iconBitmap == null || this.currentAd.imageBitmap == null) {
                    finish();
                    return;
                }

                this.setContentView(R.layout.activity_home_ad1);

                // Optional page background looked up by name, skipped when the drawable is absent.
                int bgPage = this.getResources().getIdentifier("native_ad_page_bg1", "drawable", this.getPackageName());
                if (bgPage != 0) {
                    View customPage = this.findViewById(R.id.homeAdContainer);
                    customPage.setBackgroundResource(bgPage);
                }

                this.populateAd1();
            }

            // Impression and registration are reported only after a layout has been filled, and
            // test mode is set last.
            if (this.currentAd.listener != null) {
                this.currentAd.listener.onAdImpression();
            }
            if (this.currentAd.callback != null) {
                this.currentAd.callback.onAdRegistered(this.currentAd);
            }
            this.currentAd.setTestMode(true);
        } catch (Exception ignored) {
            finish();
        }
    }

}
