/*
 * Drives the home connect control: clicks start a connection, open the server list or show a
 * dialog, and the host activity reports back through onStatusChanged and onConnectionResult.
 * Connecting spins a spinner and, a second later, runs a two-phase progress bar whose end serves
 * as the connect timeout. If the service is still not running then, or status 204 comes first, the
 * attempt is torn down and one failure dialog appears. A Handler carries delayed steps: message
 * 100 fades in the badge and 102 opens the connected page. The context must be a MainActivity,
 * since clicks and failures cast to it.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.view;

import app.vpn.VpnUserState;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;

import config.FeatureFlags;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.ConnectedActivity;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.FeedbackActivity;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.MainActivity;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.ServersActivity;

import dialog.ConnectingDialog;

import app.common.AdShowPrefs;
import app.common.AnimHelper;
import app.common.AppUtils;
import app.common.DialogHelper;
import app.common.ToastHelper;

/**
 * Home VPN button group: connect button, server label and connection animations.
 */
public class VpnStatusView extends ConstraintLayout {
    private TextView serverName;
    private ImageView logoView;
    private ImageView ringView;
    private ImageView spinnerView;
    private ProgressBar progressBar;
    private ImageView dotIcon;
    private ImageView badgeIcon;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private ImageView connectButton;
    private Context context;
    private Animation pulseAnimation;
    private Animator progressAnimator;
    /**
     * Counts failed attempts for the life of the view; it only grows and is passed to the failure
     * dialog.
     */
    private int failCount;
    /** The current attempt's failure dialog was shown, so a late engine error shows no second one. */
    private boolean failureReported;

    private VpnAgent vpnAgent;

    /**
     * Bound to the looper of the thread that creates the view. handleMessage returns false, so the
     * Handler's own message handling also runs.
     */
    private final Handler handler = new Handler(message -> handleMessage(message));

    /**
     * Kept as one Runnable instance so setDisconnectedState can remove exactly the callback that
     * showConnectingState posted.
     */
    private final Runnable progressStarter = this::startProgressAnimation;

    public VpnStatusView(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    public VpnStatusView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        context = paramContext;
        initViews();
        vpnAgent = VpnAgent.getInstance(paramContext);
    }

    private boolean handleMessage(Message paramMessage) {
        switch (paramMessage.what) {

            // Sent by onConnectionResult 400 ms after its call.
            case 102:
                openConnectedPage();
                break;
            // Sent 1200 ms after showConnectedState. A reset with the ring effect removes it, so
            // the badge does not come back on an idle view.
            case 100:
                AnimHelper.fadeIn(badgeIcon, 1200L);
                break;
        }
        return false;
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.view_vpn_status, this, true);
        serverName = findViewById(R.id.server_name);
        serverName.setSelected(true);

        logoView = findViewById(R.id.center_logo);

        ringView = findViewById(R.id.v_ring);
        spinnerView = findViewById(R.id.spinner_view);
        progressBar = findViewById(R.id.progress);
        dotIcon = findViewById(R.id.vip_disconnect_dot_icon);
        badgeIcon = findViewById(R.id.vip_test_icon);
        leftIcon = findViewById(R.id.vip_connect_one_icon);
        rightIcon = findViewById(R.id.vip_connect_two_icon);
        connectButton = findViewById(R.id.btn_connect);


        serverName.setOnClickListener(clickListener);
        connectButton.setOnClickListener(clickListener);
        logoView.setOnClickListener(clickListener);
        pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.status_pulse);
    }

    private final OnClickListener clickListener = this::onButtonClick;

    private void onButtonClick(View view) {
        int id = view.getId();
        // While a connection is in progress the server list stays closed. Otherwise it opens for
        // result with request code 100, which the host activity receives.
        if (id == R.id.server_name) {
            if (ACVpnService.isConnecting()) {
                ToastHelper.getInstance().show(context, R.string.tips_vpn_busy);
                return;
            }
            ServersActivity.startForResult((MainActivity) context, 100);
        } else if (id == R.id.center_logo || id == R.id.btn_connect) {
            if (ACVpnService.isConnecting()) {
                ToastHelper.getInstance().show(context, R.string.tips_vpn_busy);
                return;
            }

            // If the service is not running, a new connect starts. If it is running, only the
            // connect button shows the ConnectingDialog, and a logo tap does nothing.
            if (!vpnAgent.isServiceRunning()) {
                ((MainActivity) context).connectVpn("home_button");
            } else if (view.getId() != R.id.center_logo) {
                new ConnectingDialog(context).show();
            }
        }
    }

    /**
     * Callbacks for the failure dialog: positive opens the server list, negative opens feedback,
     * and any choice retries with the home button's source tag; the choice value is not read.
     */
    private final DialogHelper.DialogCallback connectListener = new DialogHelper.DialogCallback() {
        @Override
        public void onPositive() {
            ServersActivity.startForResult((MainActivity) context, 100);
        }

        @Override
        public void onNegative() {
            context.startActivity(new Intent(context, FeedbackActivity.class));
        }

        @Override
        public void onChoice(int choice) {
            ((MainActivity) context).connectVpn("home_button");
        }
    };

    private void launchActivity(Intent intent) {
        context.startActivity(intent);
    }

    /**
     * Runs 600 ms after onConnectionResult(false). The ring and spinner fade out, and the badge is
     * scheduled to fade in after the same 1200 ms as the spinner fade.
     */
    private void showConnectedState() {
        progressBar.setVisibility(View.INVISIBLE);
        connectButton.setAlpha(1.0f);
        connectButton.setImageResource(R.drawable.ic_connect_on);
        AnimHelper.fadeOut(ringView);
        handler.sendEmptyMessageDelayed(100, 1200L);
        playConnectingAnimation();
        AnimHelper.fadeOut(spinnerView, 1200L);
    }

    /**
     * Starts from the default icon, which stays whenever no server flag replaces it. With
     * FeatureFlags.enabled the text is the fixed optimal-location string. With no selected server
     * the text is left as it was.
     */
    private void updateServerLabel() {
        Drawable flagDrawable = ContextCompat.getDrawable(context, R.drawable.ic_server_default);
        if (FeatureFlags.enabled) {
            serverName.setText(context.getString(R.string.optimal_location));
        } else {
            VpnServer selectedServer = vpnAgent.getSelectedServer();
            if (selectedServer != null) {
                serverName.setText(selectedServer.country);
                flagDrawable = AppUtils.getFlagDrawable(context, selectedServer.flag);
            }
        }
        serverName.setCompoundDrawablesRelativeWithIntrinsicBounds(flagDrawable, null, null, null);
    }

    /**
     * Uses the same three icons as playConnectingAnimation with different arguments, started as
     * one set that shares its interpolator.
     */
    private void playIdleAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(AnimHelper.createSlideAnimation(11, 22, leftIcon));
        animationSet.addAnimation(AnimHelper.createSlideAnimation(12, 22, rightIcon));
        animationSet.addAnimation(AnimHelper.createSlideAnimation(13, 22, dotIcon));
        animationSet.start();
    }

    private void playConnectingAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(AnimHelper.createSlideAnimation(12, 21, leftIcon));
        animationSet.addAnimation(AnimHelper.createSlideAnimation(11, 21, rightIcon));
        animationSet.addAnimation(AnimHelper.createSlideAnimation(14, 21, dotIcon));
        animationSet.start();
    }

    /**
     * Runs in two phases: an accelerating run from 0 to 40 percent of the bar's max over 600 ms,
     * then a run to max lasting the agent's connect timeout. With max 1000 and a 15000 ms timeout,
     * progress reaches 400 at 600 ms and 1000 at about 15.6 s.
     */
    private void startProgressAnimation() {
        progressBar.setVisibility(View.VISIBLE);
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, (int) ((double) progressBar.getMax() * 0.4));
        progressAnimator.setInterpolator(new AccelerateInterpolator());
        progressAnimator.setDuration(600L);
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is reassigned so later cancels in setDisconnectedState and
                // onStatusChanged stop this second phase, not the finished first one.
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", (int) ((double) progressBar.getMax() * 0.4), progressBar.getMax());
                long timeout = VpnAgent.getInstance(context).getConnectTimeout(context);
                progressAnimator.setDuration(timeout);
                // Only animatorEndListener stays attached, so the end of this phase acts as the
                // timeout check.
                progressAnimator.removeAllListeners();
                progressAnimator.addListener(animatorEndListener);
                progressAnimator.start();
            }
        });
        // Reset first so a bar left full by an earlier attempt starts from zero.
        progressBar.setProgress(0);
        progressAnimator.start();
    }

    private void openConnectedPage() {
        // The rate prompt is offered only when the stored star rating is 0. It is suppressed when
        // close_rate is true and the stored version code equals the running one.
        boolean showRateDialog = AdShowPrefs.getInt(context, "rate_star") == 0;
        if (AdShowPrefs.getBoolean(context, "close_rate") &&
                AdShowPrefs.getInt(context, "app_version_click_close_rate") == AppUtils.getVersionCode(context)) {
            showRateDialog = false;
        }
        Intent intent = new Intent(context, ConnectedActivity.class);
        intent.putExtra("show_connected_ad", true);
        intent.putExtra("show_rate", showRateDialog);
        // The launch waits 2400 ms after message 102, so the connected page opens 2800 ms after
        // onConnectionResult(false).
        handler.postDelayed(() -> launchActivity(intent), 2400L);
    }

    private void showErrorToast() {
        ToastHelper.getInstance().show(context, R.string.tips_connect_error);
    }

    /**
     * Runs when the second progress phase ends. setDisconnectedState and the 204 branch strip
     * listeners before cancelling, so those cancels do not reach this check.
     */
    private final AnimatorListenerAdapter animatorEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeAllListeners();
            // If the service is running by now, the attempt is left alone. Otherwise the agent is
            // disconnected, the failure counted and the dialog shown.
            if (!vpnAgent.isServiceRunning()) {
                vpnAgent.disconnect();
                failCount++;
                reportConnectFailure();
            }
        }
    };

    private void showConnectingState() {
        // Clears the guard for the new attempt, so a 204 during it can report again.
        failureReported = false;
        connectButton.setAlpha(0.5f);
        connectButton.setImageResource(R.drawable.ic_connect_on);
        AnimHelper.playRotateAnimation(spinnerView);
        // The progress bar appears only after one second, and a reset before then removes this
        // pending start.
        handler.postDelayed(progressStarter, 1000L);
        updateServerLabel();
    }

    private void reportConnectFailure() {
        // Set before anything else, so a 204 arriving after the timeout shows no second dialog.
        failureReported = true;
        DialogHelper.showDialog(context, failCount, connectListener);
        // Resets without the ring effect, which hides the status icons at once.
        setDisconnectedState(false);
        ((MainActivity) context).checkNewVersion("connect_fail");
    }

    private void setDisconnectedState(boolean withRingEffect) {
        handler.removeCallbacks(progressStarter);
        // Listeners are removed before cancel because Animator.cancel calls onAnimationEnd, which
        // would otherwise run the timeout check and report a failure.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
        connectButton.setAlpha(1.0f);
        connectButton.setImageResource(R.drawable.ic_connect_off);
        // With the ring effect the view returns to idle by animation; without it the icons are
        // simply hidden.
        if (withRingEffect) {
            AnimHelper.fadeIn(ringView);
            AnimHelper.fadeOut(badgeIcon);
            // Drops a pending badge fade-in so it cannot appear after the reset.
            handler.removeMessages(100);
            playIdleAnimation();
        } else {
            dotIcon.setVisibility(View.INVISIBLE);
            leftIcon.setVisibility(View.INVISIBLE);
            rightIcon.setVisibility(View.INVISIBLE);
            badgeIcon.setVisibility(View.INVISIBLE);
        }
        spinnerView.clearAnimation();
        spinnerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void startPulse() {
        logoView.startAnimation(pulseAnimation);
    }

    public void stopPulse() {
        logoView.clearAnimation();
    }

    /**
     * Codes are handled by value: 201 resets with the ring effect, 202 starts connecting and 203
     * resets without the ring. 204 ends the attempt as a failure unless one was already reported.
     * 205 or 206 only show a toast, and other values are ignored.
     */
    public void onStatusChanged(int status) {
        if (status == 201) {
            setDisconnectedState(true);
        } else if (status == 202) {
            showConnectingState();
        } else if (status == 203) {
            setDisconnectedState(false);
        } else if (status == 204 && !failureReported) {
            // An engine error ends the attempt before its timer does: the pending and running
            // timers are dropped, and the attempt ends as at a timeout.
            handler.removeCallbacksAndMessages(null);
            if (progressAnimator != null) {
                progressAnimator.removeAllListeners();
                progressAnimator.cancel();
            }
            vpnAgent.disconnect();
            failCount++;
            reportConnectFailure();
        } else if (status == 205 || status == 206) {
            showErrorToast();
        }
    }

    /**
     * Picks the VIP or free image set from VpnUserState at call time; it does not follow later
     * changes by itself.
     */
    public void applyIconTheme() {
        if (VpnUserState.isVipActive()) {
            leftIcon.setImageResource(R.drawable.ic_status_left_vip);
            rightIcon.setImageResource(R.drawable.ic_status_right_vip);
            badgeIcon.setImageResource(R.drawable.ic_status_badge_vip);
        } else {
            leftIcon.setImageResource(R.drawable.ic_status_left_free);
            rightIcon.setImageResource(R.drawable.ic_status_right_free);
            badgeIcon.setImageResource(R.drawable.ic_status_badge_free);
        }
    }

    /**
     * true shows the status icons and the on button at once and hides the ring. false fills the
     * bar, shows the connected state after 600 ms and queues message 102 after 400 ms. In both
     * cases the server label is refreshed.
     */
    public void onConnectionResult(boolean success) {
        if (success) {
            dotIcon.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.VISIBLE);
            badgeIcon.setVisibility(View.VISIBLE);
            ringView.setVisibility(View.GONE);
            connectButton.setAlpha(1.0f);
            connectButton.setImageResource(R.drawable.ic_connect_on);
        } else {
            if (progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator.removeAllListeners();
                // Continues from the current progress, so with 550 of 1000 the bar runs on to 1000
                // in 480 ms instead of jumping back.
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progressBar.getMax());
                progressAnimator.setDuration(480L);
                progressAnimator.start();
            }
            handler.postDelayed(() -> showConnectedState(), 600L);
            handler.sendEmptyMessageDelayed(102, 400L);
        }
        updateServerLabel();
    }
}
