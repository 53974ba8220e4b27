package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.util;

import android.content.Context;

import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events of the premium screen.
 */
public abstract class BillingStat {

    public static void logPageShow(Context context, String source) {
        StatAgent.onEvent(context, "premium_page_show", params(source, null));
    }

    public static void logPageClose(Context context, String source) {
        StatAgent.onEvent(context, "premium_page_close", params(source, null));
    }

    public static void logPurchaseClick(Context context, String source, String sku) {
        StatAgent.onEvent(context, "premium_purchase_click", params(source, sku));
    }

    public static void logPurchaseSuccess(Context context, String source, String sku) {
        StatAgent.onEvent(context, "premium_purchase_success", params(source, sku));
    }

    public static void logPurchaseFailed(Context context, String source, String sku, String reason) {
        Map<String, String> params = params(source, sku);
        params.put("reason", reason);
        StatAgent.onEvent(context, "premium_purchase_failed", params);
    }

    private static Map<String, String> params(String source, String sku) {
        Map<String, String> params = new HashMap<>();
        params.put("source", String.valueOf(source));
        if (sku != null) {
            params.put("product_id", sku);
        }
        return params;
    }
}
