/*
 * Full-screen activity that renders an AppNextApiFullAd looked up in AdConfigManager.adInstances
 * by the "api_appnext_ad_id" extra. onCreate finishes at once unless the ad is ready and has both
 * bitmaps. It then picks one of two layouts with equal chance, and bindAdViews fills them, blurs
 * the main image into the background, optionally plays a muted looping video and starts a
 * five-second countdown. Back is blocked and the close button hidden until the countdown ends.
 * Closing always goes through onBackPressed, which sends the dismissal events. The player follows
 * pause, resume and destroy.
 */
package co.mellevel.lib.ad;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import app.util.Logger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Placeholder;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.util.Random;

import ad.BaseAd;
import ad.fullscreen.AppNextApiFullAd;
import app.util2.BitmapUtil;

public class AppNextApiAdActivity extends Activity {

    /**
     * Created with the activity, so countdown ticks run on the main thread where the views can be
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * Seconds left before the ad may be closed, counted down once per second by the runnable in
     * bindAdViews.
     */
    private int countdown = 5;
    private AppNextApiFullAd ad;
    private ImageView bigImage;
    private PlayerView playerView;
    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String adId = getIntent().getStringExtra("api_appnext_ad_id");
        try {
            BaseAd adSource = (BaseAd) AdConfigManager.adInstances.get(adId);
            // The id must map to a ready AppNextApiFullAd. Anything else closes the activity
            // before a layout is set.
            if (adSource instanceof AppNextApiFullAd && adSource.isReadyToShow()) {
                ad = (AppNextApiFullAd) adSource;
            } else {
                finish();
                return;
            }
            // Both bitmaps are required because bindAdViews draws them directly and blurs the main
            // image.
            if (ad.iconBitmap == null || ad.imageBitmap == null) {
                finish();
                return;
            }
            Random random = new Random();
            if (random.nextInt(2) == 0) {
                setContentView(R.layout.activity_api_appnext_1);
            } else {
                setContentView(R.layout.activity_api_appnext_2);
            }
            bindAdViews();

        } catch (Exception e) {
            // Any setup failure is logged and reported to the ad as a load error when the ad was
            // already resolved, then the activity closes.
            Logger.error("TAG-AppNextApiNativeAd", e.getMessage());
            if (ad != null) {
                ad.onLoadError(e.getMessage());
            }
            finish();
        }

    }

    /**
     * Pads the content view by the system bar insets. The bottom uses the keyboard inset while the
     * keyboard is open, so an IME inset of 800 replaces a navigation-bar inset of 48. It is
     * installed from onAttachedToWindow.
     */
    protected void applyWindowInsets() {
        View decorFitsView = findViewById(android.R.id.content);
        if (decorFitsView == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(decorFitsView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottom = imeInsets.bottom > 0 ? imeInsets.bottom : systemBars.bottom;
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottom);
            return insets;
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyWindowInsets();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the key while the countdown runs keeps onBackPressed from firing, so the ad
        // cannot be dismissed early.
        if (keyCode == KeyEvent.KEYCODE_BACK && countdown > 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Logger.debug("TAG-AppNextApiNativeAd", "onBackPressed adListener = %s", ad.listener);
        if (ad != null) {
            // adEventListener is notified on every dismissal. listener is cleared after its call,
            // so it hears a dismissal at most once even if this path runs again.
            ad.adEventListener.onAdDismissed();
            if (ad.listener != null) {
                ad.listener.onAdDismissed();
                ad.listener = null;
            }
        }
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    private void bindAdViews() {
        ImageView iconView = findViewById(R.id.iv_ad_icon);
        TextView adTitle = findViewById(R.id.tv_ad_title);
        TextView adDesc = findViewById(R.id.tv_ad_desc);
        TextView adBtn = findViewById(R.id.tv_ad_btn);
        ImageView closeView = findViewById(R.id.iv_ad_close);
        bigImage = findViewById(R.id.iv_ad_big_img);
        playerView = findViewById(R.id.play_view);
        final TextView tv_countdown = findViewById(R.id.tv_ad_countdown);
        closeView.setVisibility(View.GONE);
        closeView.setOnClickListener(this::onCloseClicked);
        adTitle.setText(ad.title);
        adDesc.setText(ad.description);
        // An empty button text falls back to "WATCH".
        adBtn.setText(TextUtils.isEmpty(ad.buttonText) ? "WATCH" : ad.buttonText);

        iconView.setImageBitmap(ad.iconBitmap);
        ad.registerClick(adBtn);
        bigImage.setImageBitmap(ad.imageBitmap);

        // A blurred copy of the main image with radius 50 and the given tint becomes the root
        // background.
        Bitmap b = BitmapUtil.blurBitmapDefault(this, ad.imageBitmap, 50f, Color.parseColor("#66000000"));
        findViewById(R.id.cl_ad_root).setBackground(BitmapUtil.createRoundedDrawable(getResources(), b, 0));

        String url = ad.videoUrl;
        // Video is attempted only for http or https URLs. The placeholder is switched to the video
        // ratio first, and playVideo restores the image ratio if setup throws.
        if (!TextUtils.isEmpty(url) && (url.startsWith("https://") || url.startsWith("http://"))) {
            updateLayoutRatio(true);
            playVideo(url);
        }

        // Each tick shows the remaining seconds and then decrements them. Starting from 5, the
        // label reads 5s, 4s, 3s, 2s and 1s one second apart, and the sixth tick, five seconds
        // after the first, hides the label and shows the close button.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (countdown > 0) {
                    tv_countdown.setText(String.format("%ss", countdown));
                    countdown--;
                    handler.postDelayed(this, 1000);
                } else {
                    tv_countdown.setVisibility(View.GONE);
                    closeView.setVisibility(View.VISIBLE);
                }
            }
        };
        handler.post(runnable);
        // The impression is reported once the views are bound, whether or not a video plays.
        ad.reportImpression();
        ad.adEventListener.onAdImpression();
    }

    private void playVideo(String videoUrl) {
        try {
            playerView.setVisibility(View.VISIBLE);
            // create a player instance
            player = ExoPlayerFactory.newSimpleInstance(this);
            // The player starts muted, loops forever and hides its controls. The voice checkbox is
            // wired only after setup succeeds.
            player.setPlayWhenReady(true);
            playerView.setPlayer(player);
            //创建MediaSource
            Uri mp4VideoUri = Uri.parse(videoUrl);
            String userAgent = "user-agent";
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mp4VideoUri);
            //将MediaSource传给SimpleExoPlayer准备视频//准备视频
            player.prepare(videoSource);
            player.getAudioComponent().setVolume(0);
            playerView.hideController();
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.setPlayWhenReady(true);

            player.addListener(new Player.EventListener() {
            });

            ((CheckBox) findViewById(R.id.cb_voice)).setOnCheckedChangeListener(this::onVoiceToggled);

        } catch (Exception e) {
            // If any step throws, the static image is shown instead, the placeholder gets the
            // image ratio back and a half-built player is released.
            bigImage.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            updateLayoutRatio(false);
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    /**
     * Checked sets the volume to 1 and unchecked to 0. It does nothing if no player exists.
     */
    private void onVoiceToggled(CompoundButton buttonView, boolean isChecked) {
        if (player != null) {
            player.getAudioComponent().setVolume(isChecked ? 1 : 0);
        }
    }

    /**
     * Changes only the Placeholder's aspect ratio, to 853:480 for video or 1200:628 for the image,
     * through a ConstraintSet cloned from its parent. Nothing happens if the parent is not a
     * ConstraintLayout.
     */
    private void updateLayoutRatio(boolean video) {
        Placeholder placeholder = findViewById(R.id.placeholder);
        ViewParent parent = placeholder.getParent();
        if (parent instanceof ConstraintLayout) {
            ConstraintLayout layout = (ConstraintLayout) parent;
            ConstraintSet cs = new ConstraintSet();
            cs.clone(layout);
            cs.setDimensionRatio(placeholder.getId(), video ? "853:480" : "1200:628");
            cs.applyTo(layout);
        }
    }

    /**
     * Closing shares the back path so the dismissal callbacks fire the same way.
     */
    private void onCloseClicked(View view) {
        onBackPressed();
    }
}
