package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.ads.ConsentManager;
import app.common.AdShowPrefs;
import app.util.AppUpgradeUtil;
import app.util.KvStoreHolder;
import app.vpn.VpnNotificationHelper;
import app.vpn.VpnUserState;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.debug.DebugActivity;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.tester.UrlTester;
import co.mellevel.lib.tool.MultiToolActivity;

import config.OnlineConfigHelper;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ad.ActivityBannerController;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.common.BaseApplication;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs.SubsUtils;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.view.VpnStatusView;

import purchase2.PurchaseManager;

import vpn.VpnListener;

/**
 * Launcher and home screen: asks for the privacy consent first, then hosts the connect button
 * (VpnStatusView) and follows the VPN state through VpnAgent.
 */
public class MainActivity extends BaseActivity implements VpnListener {
    static final int REQUEST_SERVERS = 100;
    static final int REQUEST_SUBSCRIBE = 101;
    static final int REQUEST_PREMIUM = 102;
    static final int REQUEST_VPN_PERMISSION = 103;

    /** True while the screen is not in front; dialogs are only shown when it is false. */
    public boolean isHidden = true;

    private VpnStatusView statusView;
    private TextView statusText;
    private View privacyLayout;
    private VpnAgent vpnAgent;
    /** The home banner in banner_container; null for a VIP user. */
    private ActivityBannerController bannerController;
    /** The server a connect waits for while the user is asked to allow the VPN; null for auto. */
    private VpnServer pendingServer;

    @Override
    int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnNotificationHelper.setServiceClass(MainActivity.class);
        statusView = findViewById(R.id.vpn_status_view);
        statusText = findViewById(R.id.tv_status);
        privacyLayout = findViewById(R.id.layout_privacy);
        findViewById(R.id.btn_agree_privacy).setOnClickListener(v -> agreePrivacy());
        findViewById(R.id.btn_premium).setOnClickListener(v -> openPremium("home"));
        // Hidden gestures (seven quick taps, then one more): the status text opens the debug
        // screen, the connect button's view the tool screen.
        DebugActivity.tester = new UrlTester();
        DebugActivity.bindDebugTrigger(statusText, KvStoreHolder.getKvStore(this));
        MultiToolActivity.bind(statusView);

        vpnAgent = VpnAgent.getInstance(this);
        vpnAgent.addListener(this);

        if (AdShowPrefs.getBoolean(this, "agree_privacy")) {
            privacyLayout.setVisibility(View.GONE);
            onPrivacyAgreed();
        } else {
            privacyLayout.setVisibility(View.VISIBLE);
        }
        showState();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isHidden = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isHidden = true;
    }

    @Override
    protected void onDestroy() {
        vpnAgent.removeListener(this);
        super.onDestroy();
    }

    /** The user accepted the privacy terms: remembered, then the SDKs start. */
    private void agreePrivacy() {
        AdShowPrefs.putBoolean(this, "agree_privacy", true);
        ((BaseApplication) getApplication()).initSdks();
        privacyLayout.setVisibility(View.GONE);
        onPrivacyAgreed();
    }

    /**
     * Payment setup, the ads (consent form, ad config, home banner) and the server
     * list need the SDKs, so they start only once the privacy terms are accepted.
     */
    private void onPrivacyAgreed() {
        SubsUtils.initPaymentSdk(this);
        PurchaseManager.getInstance().init2(this);
        ConsentManager.loadAndShow(this);
        AdManager2.loadAds(this);
        if (!VpnUserState.isVipActive()) {
            bannerController = new ActivityBannerController(this);
        }
        statusView.applyIconTheme();
        vpnAgent.preparePing(false);
    }

    /** Notification taps: action "server" opens the server list, result "connect" reconnects. */
    private void handleIntent(Intent intent) {
        if (intent == null || !AdShowPrefs.getBoolean(this, "agree_privacy")) {
            return;
        }
        if ("server".equals(intent.getStringExtra("action"))) {
            ServersActivity.startForResult(this, REQUEST_SERVERS);
        } else if ("connect".equals(intent.getStringExtra("result")) && !vpnAgent.isServiceRunning()) {
            connect(null);
        }
    }

    /** Connects without choosing a server (the agent picks one); the source name is not used. */
    public void connectVpn(String source) {
        connect(null);
    }

    private void connect(VpnServer server) {
        if (!AdShowPrefs.getBoolean(this, "agree_privacy")) {
            privacyLayout.setVisibility(View.VISIBLE);
            return;
        }
        pendingServer = server;
        if (server == null) {
            vpnAgent.connect();
        } else {
            vpnAgent.connect(server);
        }
    }

    /** Offers the upgrade dialog configured under the given source key when an update exists. */
    public void checkNewVersion(String source) {
        AppUpgradeUtil.checkUpgradeVersion(this, (needUpgrade, isPlayStore) -> {
            if (!needUpgrade || isFinishing() || isHidden || !AppUpgradeUtil.shouldShowUpgradeDialog(this, source)) {
                return;
            }
            AppUpgradeUtil.DialogConfig config = AppUpgradeUtil.getDialogConfig(source);
            if (config != null) {
                showUpgradeDialog(source, config);
            }
        });
    }

    private void showUpgradeDialog(String source, AppUpgradeUtil.DialogConfig config) {
        StringBuilder message = new StringBuilder();
        if (config.descriptions != null) {
            for (Object line : config.descriptions) {
                message.append(line).append('\n');
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(config.title)
                .setMessage(message.toString().trim())
                .setPositiveButton(TextUtils.isEmpty(config.positiveText) ? getString(R.string.upgrade) : config.positiveText,
                        (dialog, which) -> {
                            if (!TextUtils.isEmpty(config.appUrl)) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.appUrl)));
                                } catch (Exception e) {
                                    AppUpgradeUtil.openStorePage(this);
                                }
                            } else {
                                AppUpgradeUtil.immediateUpdate(this);
                            }
                        });
        // Close style 2 is a forced upgrade: no way to dismiss the dialog.
        if (config.closeStyle == 2) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton(TextUtils.isEmpty(config.negativeText) ? getString(R.string.cancel) : config.negativeText, null);
        }
        builder.show();
        AppUpgradeUtil.recordDialogShown(this, source);
    }

    /**
     * Through launchSubscribe, a VIP user gets the VIP info screen and a free user the template
     * paywall when its scene is available; else the premium screen opens.
     */
    private void openPremium(String source) {
        if (VpnUserState.isVipActive() || OnlineConfigHelper.isSceneAvailable(this, source)) {
            SubscribeActivity.launchSubscribe(this, source, REQUEST_SUBSCRIBE);
        } else {
            PremiumActivity.start(this, source);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SERVERS) {
            if (resultCode == RESULT_OK && data != null) {
                VpnServer server = (VpnServer) data.getSerializableExtra(ServersActivity.EXTRA_SERVER);
                if (server != null) {
                    if (vpnAgent.isServiceRunning()) {
                        vpnAgent.disconnect();
                    }
                    connect(server);
                }
            }
        } else if (requestCode == REQUEST_PREMIUM) {
            if (resultCode == RESULT_OK && data != null && data.getIntExtra("verify_result", 0) == 1) {
                onPurchaseDone();
            }
        } else if (requestCode == REQUEST_SUBSCRIBE) {
            if (resultCode == RESULT_OK) {
                onPurchaseDone();
            }
        } else if (requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == RESULT_OK) {
                connect(pendingServer);
            } else {
                statusView.onStatusChanged(203);
                showState();
            }
        }
    }

    private void onPurchaseDone() {
        statusView.applyIconTheme();
    }

    private void showState() {
        if (vpnAgent.isServiceRunning()) {
            statusText.setText(R.string.state_connected);
        } else if (ACVpnService.isConnecting()) {
            statusText.setText(R.string.state_connecting);
        } else {
            statusText.setText(R.string.state_not_connected);
        }
    }

    /** VpnAgent codes: 0 off, 2/4 connecting, 8 connected, 9 reconnecting. */
    @Override
    public void onStatusChanged(int status) {
        runOnUiThread(() -> {
            if (status == 8) {
                statusText.setText(R.string.state_connected);
            } else if (status == 2 || status == 4 || status == 9) {
                statusText.setText(R.string.state_connecting);
            } else if (status == 0) {
                statusText.setText(R.string.state_not_connected);
            }
        });
    }

    @Override
    public void onError(int code, String message) {
        runOnUiThread(() -> {
            // A connect that could not start (no server or port) only shows the error toast;
            // an engine failure resets the button and offers the failure dialog.
            statusView.onStatusChanged("no_server".equals(message) || "no_port".equals(message) ? 205 : 204);
            showState();
        });
    }

    @Override
    public void onServerSelected(VpnServer server) {
    }

    /** The start's status call has refreshed the user: the icons and the banner follow the VIP state. */
    @Override
    public boolean onCheckResult(int code, String message) {
        if (code == STEP.STEP_REFRESH_USER_INFO.mStepNum) {
            runOnUiThread(() -> {
                statusView.applyIconTheme();
                // A VIP user sees no banner: the shown one goes, and the ended controller refuses later loads.
                if (VpnUserState.isVipActive() && bannerController != null) {
                    bannerController.removeBanner();
                    bannerController.onDestroy();
                    bannerController = null;
                }
            });
        }
        return false;
    }

    @Override
    public void onConnected() {
        runOnUiThread(() -> {
            AdShowPrefs.incrementConnectedCount(this);
            // false is the view's "just connected" path: it completes the progress and opens the
            // connected page.
            statusView.onConnectionResult(false);
            showState();
        });
    }

    @Override
    public long measurePing(VpnServer server) {
        return 0;
    }

    @Override
    public void onConnecting(VpnServer server) {
        runOnUiThread(() -> {
            statusView.onStatusChanged(202);
            statusText.setText(R.string.state_connecting);
        });
    }

    @Override
    public boolean isServerValid(VpnServer server) {
        return true;
    }

    @Override
    public void onVpnIntent(Intent intent) {
        runOnUiThread(() -> startActivityForResult(intent, REQUEST_VPN_PERMISSION));
    }

    @Override
    public void onServerDisconnected(VpnServer server) {
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(() -> {
            statusView.onStatusChanged(201);
            showState();
        });
    }
}
