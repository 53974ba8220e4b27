package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.common.AdIntervalConfig;
import app.common.AdShowPrefs;
import app.common.AppUtils;
import app.common.ConnectedAdChecker;
import app.ui.rating.StarRatingView;
import app.util.AppUpgradeUtil;
import app.vpn.VpnUserState;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.model.VpnServer;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

/**
 * Shown after a connection succeeds: the connected server, the connected ad ("show_connected_ad",
 * free users only) and the star rating ("show_rate"). Five stars lead to the store, fewer to
 * feedback; closing the rating remembers the app version it was closed on.
 */
public class ConnectedActivity extends BaseActivity {
    /** The ad config's placement of the connected interstitial (timing show_connected). */
    private static final String CONNECTED_PLACEMENT = "connected";
    private int rating;

    @Override
    int getLayoutId() {
        return R.layout.activity_connected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnServer server = VpnAgent.getInstance(this).getConnectedServer();
        if (server != null) {
            ((TextView) findViewById(R.id.tv_connected_server)).setText(server.country);
        }

        View rateLayout = findViewById(R.id.layout_rate);
        if (getIntent().getBooleanExtra("show_rate", false)) {
            rateLayout.setVisibility(View.VISIBLE);
            StarRatingView ratingView = findViewById(R.id.star_rating_view);
            ratingView.setOnActionListener(new StarRatingView.RatingActionListener() {
                @Override
                public void onRatingChanged(int value) {
                    rating = value;
                }

                @Override
                public void onSubmit() {
                    submitRating();
                }
            });
            findViewById(R.id.btn_close_rate).setOnClickListener(v -> {
                AdShowPrefs.putBoolean(this, "close_rate", true);
                AdShowPrefs.putInt(this, "app_version_click_close_rate", AppUtils.getVersionCode(this));
                rateLayout.setVisibility(View.GONE);
            });
        } else {
            rateLayout.setVisibility(View.GONE);
        }

        // Interstitial pacing (ad_interstitial_ctrl): not within interval_sec of the last show of
        // the placement, and no more than its day_max_show_count a day.
        int dayMax = AdIntervalConfig.getDayMaxShowCount(CONNECTED_PLACEMENT);
        if (getIntent().getBooleanExtra("show_connected_ad", false) && !VpnUserState.isVipActive()
                && ConnectedAdChecker.shouldShowConnectedAd(this)
                && System.currentTimeMillis() - AdShowPrefs.getShowMillis(this, CONNECTED_PLACEMENT) >= AdIntervalConfig.getIntervalMillis()
                && (dayMax < 0 || AdShowPrefs.getDayShowCount(this, CONNECTED_PLACEMENT) < dayMax)) {
            // show() picks the ad (and preloads when none is ready); hasCachedAd() shows it.
            ad.BaseAd connectedAd = new AdShow.Builder(this).withPlacements("show_connected").build().show();
            if (connectedAd != null && connectedAd.hasCachedAd()) {
                AdShowPrefs.setDayShowCount(this, CONNECTED_PLACEMENT, AdShowPrefs.getDayShowCount(this, CONNECTED_PLACEMENT) + 1);
                AdShowPrefs.recordShowMillis(this, CONNECTED_PLACEMENT);
            }
        }
    }

    private void submitRating() {
        if (rating <= 0) {
            return;
        }
        AdShowPrefs.putInt(this, "rate_star", rating);
        if (rating == 5) {
            AppUpgradeUtil.openStorePage(this);
        } else {
            startActivity(new Intent(this, FeedbackActivity.class));
        }
        findViewById(R.id.layout_rate).setVisibility(View.GONE);
    }
}
