/*
 * Hosts a web payment page in a WebView and reports its outcome to a listener held in a static
 * field. launch stores the listener and starts the activity with the URL as an extra. onCreate
 * configures the WebView, installs page callbacks and a JavaScript bridge, optionally adds a pay
 * view, then loads the URL. The page callbacks time the first load for statistics, manage the
 * progress bar and toggle the copy view. A result reaches the listener either as success through
 * finishWithResult or as failure through a back press when no web history is left.
 */
package co.mellevel.lib.vip.webpay;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import app.util.Logger;

import guide.FunctionProvider;

import app.vpn.VpnUserState;

import app.webpay.PurchaseListener;
import app.webpay.WebPayJsBridge;
import app.webpay.WebPayUi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

public class WebPayActivity extends AppCompatActivity {
    private String url = null;
    private WebView webView = null;
    private ProgressBar progressBar;
    /**
     * Lets the progress bar be shown at most once; whichever of onCreate or onPageStarted shows it
     * first clears the flag.
     */
    private boolean progressPending = true;
    /**
     * Load timing state shared by the page callbacks: 0 means no load has been timed yet, a
     * positive value is the start time in milliseconds, and -1 marks the timed load as finished so
     * later pages are neither timed nor reported.
     */
    private volatile long loadStartTime = 0L;
    /**
     * Assigned only in onCreate when user info exists, so setCopyViewVisible does nothing
     * otherwise.
     */
    private FrameLayout copyViewContainer = null;

    /**
     * Static so the activity instance started by launch can reach the listener; each launch
     * replaces it, and it stays set after the activity finishes.
     */
    private static PurchaseListener payCallback;

    public static void launch(Context context, String url, PurchaseListener callback) {
        // When this type is blocked the page is never opened, and the previous listener is neither
        // replaced nor called.
        if (BlockTestManager.isTypeBlocked(7)) {
            Logger.debug("TAG-BlockTestManager", "IAP function blocked! SKIP...");
            return;
        }
        // A null context or an empty URL is ignored without notice, which also leaves the previous
        // listener in place.
        if (context != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, WebPayActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
            WebPayActivity.payCallback = callback;
        }
    }

    private static void notifySuccess(String token) {
        if (payCallback != null) {
            payCallback.onSuccess(token);
        }
    }

    /**
     * A cancel is reported through the listener's onFailure.
     */
    private static void notifyCancel() {
        if (payCallback != null) {
            payCallback.onFailure();
        }
    }


    private void setCopyViewVisible(boolean visible) {
        Log.i("WebPayActivity", "userIdCopyView visible : " + visible);
        if (copyViewContainer == null) {
            return;
        }
        if (visible) {
            copyViewContainer.setVisibility(View.VISIBLE);
        } else {
            copyViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the token to the listener's onSuccess before closing, so the back-press path is not
     * taken and no failure is reported.
     */
    public void finishWithResult(String resultData) {
        notifySuccess(resultData);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(1);
        setContentView(R.layout.activity_web_pay);

        url = getIntent().getStringExtra("url");
        progressBar = findViewById(R.id.progress_bar);
        if (progressPending && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressPending = false;
        }

        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on for the payment page, while file and content access
        // are turned off.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Reports the time to first visible content only while the first load is being
                // timed; once onPageFinished sets -1 this is skipped.
                if (loadStartTime > 0) {
                    Map<String, String> map = new HashMap<>();
                    map.put("url", url);
                    // Elapsed time is in whole seconds by integer division, so 2,500 ms is
                    // reported as 2.
                    map.put("cost_time", "" + ((System.currentTimeMillis() - loadStartTime) / 1000));
                    StatAgent.onEvent(WebPayActivity.this, "web_load_visible", map);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is hidden on the first finished page and stays hidden for later pages.
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (loadStartTime > 0) {
                    long costTime = (System.currentTimeMillis() - loadStartTime) / 1000;
                    // Setting -1 rather than 0 keeps onPageStarted from restarting the timer on
                    // later navigations.
                    loadStartTime = -1L;
                    Map<String, String> map = new HashMap<>();
                    map.put("url", url);
                    map.put("cost_time", "" + costTime);
                    StatAgent.onEvent(WebPayActivity.this, "web_load_finished", map);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("WebPayActivity", "onPageStarted: " + url);
                if (progressPending && progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressPending = false;
                }
                // Only the first page start begins timing; a running timer or the value -1 leaves
                // it unchanged.
                if (loadStartTime == 0L) {
                    loadStartTime = System.currentTimeMillis();
                    StatAgent.onEvent(WebPayActivity.this, "web_load_start", "url", url);
                }
                // The copy view is shown only while the page is the one the activity was opened with
                setCopyViewVisible(!TextUtils.isEmpty(WebPayActivity.this.url) && WebPayActivity.this.url.startsWith(url));
            }
        });
        // Exposes the bridge to page scripts under this name, before loadUrl, so it is already
        // present for the first page.
        webView.addJavascriptInterface(new WebPayJsBridge(this), "jsAndNativeInteraction");

        // The pay view is added only for a known user, which is also the only case in which
        // copyViewContainer is set.
        if (VpnUserState.userInfo != null) {
            copyViewContainer = findViewById(R.id.copy_view_container);
            WebPayUi webPayUi = FunctionProvider.getWebPayUi();
            if (webPayUi != null) {
                View view = webPayUi.createPayView(this);
                if (view != null) {
                    // Added at full width with wrapped height inside the container.
                    copyViewContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }

        // Loading last makes sure the settings, clients and bridge above apply to the initial
        // page.
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through web history; only when none is left does the activity close and
        // report a cancel.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            notifyCancel();
        }
    }
}
