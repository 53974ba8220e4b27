/*
 * Contract for a web payment screen: build its view, start a payment at a URL with a result
 * callback, hide it, and resolve a pay URI.
 */
package app.webpay;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public interface WebPayUi {

    View createPayView(Activity activity);

    void startPay(Activity activity, String url, ResultCallback callback);

    void hideView(Activity activity);

    String resolveUrl(Context context, String payUri);
}
