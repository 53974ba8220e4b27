/*
 * Exposes callPurchaseSucc to page JavaScript on the web payment screen, which finishes the
 * WebPayActivity with the given product id. The weak reference lets the activity be collected
 * while the bridge lives on, and a collected or destroyed activity makes the call do nothing.
 */
package app.webpay;

import android.util.Log;
import android.webkit.JavascriptInterface;

import co.mellevel.lib.vip.webpay.WebPayActivity;

import java.lang.ref.WeakReference;

public class WebPayJsBridge {
    private WeakReference<WebPayActivity> activityRef;

    public WebPayJsBridge(WebPayActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @JavascriptInterface
    public void callPurchaseSucc(String productId) {
        Log.i("JsBridge", "callPurchaseSucc: " + productId);

        if (activityRef != null) {
            WebPayActivity activity = activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                activity.finishWithResult(productId);
            }
        }
    }
}
