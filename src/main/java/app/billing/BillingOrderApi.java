/*
 * Verifies a store purchase with the app's server and turns the answer into local VIP state.
 * verify first rejects purchase tokens found in a locally stored blacklist. Otherwise doVerify
 * looks up the product's price details and fires a revenue tracking event. It then builds a JSON
 * body from the purchase, user session, price and VPN status, and posts it through OrderVerifyApi
 * as a task on PriorityExecutor. A success reply updates and saves the shared
 * VpnUserState.userInfo. Failures record statistics, may add the token to the blacklist through
 * addIllegalPurchaseToken, and reach the listener as numeric failure codes.
 */
package app.billing;

import app.util.Logger;
import app.util2.AdjustUtil;
import app.util3.AppChannel;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import account.AccountStore;

import com.mellevel.spkv.SpKV;

import android.content.Context;
import android.text.TextUtils;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import com.google.gson.Gson;

import api.OrderVerifyApi;

import purchase.PurchaseConfig2;

import purchase2.OrderVerifier;
import purchase2.OrderVerifyListener;
import purchase2.ProductDetail;
import purchase2.PurchaseData;
import purchase2.PurchaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import account.UserInfo;
import account.VipInfo;

public abstract class BillingOrderApi {
    private static final String TAG = "BillingOrderApi";

    /**
     * Asynchronous: this returns at once, and the listener hears back later, after the
     * product-details callback and the executor task; with a null listener the outcome is only
     * logged and tracked.
     */
    private static void doVerify(final Context context, final PurchaseData data, final OrderVerifyListener listener) {
        Logger.debug(TAG, "doVerify");

        List<String> inAppSkuList = new ArrayList<>();
        inAppSkuList.add(data.getProductId());
        // Only the purchased product is requested, so the loop below just picks the matching entry
        // out of whatever the details call returns.
        PurchaseManager.getInstance().obtainProductDetails(context, inAppSkuList, skuDetails -> {
            Runnable runnable = () -> {
                ProductDetail detail = null;
                // A null or empty result, or no matching id, leaves detail null: revenue stays 0,
                // currency stays null and the price fields are left out of the request body.
                if (skuDetails != null && !skuDetails.isEmpty()) {
                    for (ProductDetail item : skuDetails) {
                        if (TextUtils.equals(item.getProductId(), data.getProductId())) {
                            detail = item;
                            break;
                        }
                    }
                }

                double revenue = 0;

                String currencyCode = null;

                if (detail != null) {
                    // Prices come in micros, so 4990000 becomes 4.99.
                    revenue = detail.getPriceAmountMicros() / 1000000.0;
                    currencyCode = detail.getCurrencyCode();
                }

                // This event fires before the server has answered, so it is sent even when
                // verification later fails.
                AdjustUtil.trackEventWithRevenue(context, context.getString(R.string.adjust_first_subscribe_token), revenue, currencyCode, data.getOrderId());

                try {
                    JSONObject body = new JSONObject();
                    UserInfo userInfo = VpnUserState.userInfo;
                    // Without a user session the request goes out with no token or user_id.
                    if (userInfo != null) {
                        body.put("token", userInfo.token);
                        body.put("user_id", userInfo.userId);
                    }
                    boolean multiVipLevel = PurchaseConfig2.getInstance().isMultiVipLevel();
                    Logger.debug(TAG, "doVerify multiVipLevel: " + multiVipLevel);
                    // The two server formats carry the same purchase fields under different keys
                    // (purchaseTime/purchaseToken versus purchase_at_ms/purchase_token); only the
                    // multi-level format also sends non_organic.
                    if (multiVipLevel) {
                        body.put("orderId", data.getOrderId());
                        body.put("packageName", context.getPackageName());
                        body.put("productId", data.getProductId());
                        body.put("purchaseTime", data.getPurchaseTime());
                        body.put("purchaseToken", data.getPurchaseToken());
                        body.put("data_signature", data.getSignature());
                        body.put("non_organic", !PurchaseConfig2.getInstance().isOrganicUser(context));
                    } else {
                        body.put("orderId", data.getOrderId());
                        body.put("packageName", context.getPackageName());
                        body.put("productId", data.getProductId());
                        body.put("purchase_at_ms", data.getPurchaseTime());
                        body.put("purchase_token", data.getPurchaseToken());
                        body.put("data_signature", data.getSignature());
                    }

                    if (detail != null) {
                        body.put("price_currency_code", detail.getCurrencyCode());
                        body.put("price", detail.getPrice());
                        body.put("price_amount_micros", detail.getPriceAmountMicros());
                        body.put("introductoryPrice", detail.getIntroductoryPrice());
                    }

                    VpnAgent vpnAgent = VpnAgent.getInstance(context);
                    boolean vpnConnected = vpnAgent.isServiceRunning();
                    // Sent as the string "true" or "false"; the country is added only when the
                    // service is running and a server is selected.
                    body.put("vpn_connected", String.valueOf(vpnConnected));
                    if (vpnConnected) {
                        VpnServer server = vpnAgent.getSelectedServer();
                        if (server != null) {
                            body.put("vpn_country", server.country);
                        }
                    }

                    // The body carries the session and purchase tokens, so only its size is logged
                    Logger.debug(TAG, "doVerify run body fields: " + body.length());
                    String responseText = OrderVerifyApi.verifyOrder(context, body.toString());
                    Logger.debug(TAG, "doVerify run response: " + responseText);
                    // The pending entry is cleared once any reply, including null, has come back,
                    // so it is dropped whatever the outcome; only an exception thrown before this
                    // point skips it.
                    OrderVerifier.getInstance().removePending(data.getPurchaseToken());
                    // No response text is reported as code 6, the same code as a rejected order.
                    if (responseText == null) {
                        if (listener != null) {
                            listener.onVerifyFailed(6);
                        }
                    } else {
                        JSONObject response = new JSONObject(responseText);
                        // A reply without an integer code throws here and ends in the catch block
                        // with failure code 0.
                        int errorCode = response.getInt("code");
                        JSONObject vipInfo = response.optJSONObject("data");
                        // Success needs both code 0 and a data object; code 0 without data takes
                        // the failure branch and ends in onVerifyFailed(6).
                        if (errorCode == 0
                                && vipInfo != null) {
                            // Checked before the new VIP info is saved, so the purchase-change
                            // event is counted only when the user was not already VIP.
                            if (!VpnUserState.isVipActive()) {
                                Map<String, String> params = new HashMap<>();
                                params.put("country", AppChannel.getChannelName(context));
                                params.put("product_id", data.getProductId());
                                params.put("is_wifi", AppChannel.isChannelEnabled(context) ? "yes" : "no");
                                StatAgent.onEvent(context, "vip_purchase_change_ok", params);
                            }

                            Gson gson = new Gson();
                            VipInfo vip = gson.fromJson(vipInfo.toString(), VipInfo.class);
                            // Whatever the server sent, the stored record is marked with status 1
                            // and type sub before refresh runs.
                            vip.setStatus(1);
                            vip.setType("sub");
                            vip.refresh();

                            if (VpnUserState.userInfo != null) {
                                // A server user id is taken only when the local one is still 0, so
                                // an existing id is never overwritten.
                                if (VpnUserState.userInfo.userId == 0)
                                    VpnUserState.userInfo.userId = vipInfo.optInt("user_id");
                                VpnUserState.userInfo.setVipInfo(vip);
                            }
                            // Runs whether or not a session exists; the VIP info is attached only
                            // when one does.
                            VpnUserState.saveUserInfo(context, VpnUserState.userInfo, true);

                            // optInt gives 0 for a missing key, so 0 means the stored bind count
                            // is kept.
                            int maxBindCount = vipInfo.optInt("max_bind_count");
                            if (maxBindCount != 0) {
                                AccountStore.getInstance(context).saveMaxBindCount(maxBindCount);
                            }

                            // Only a purchase the server marks as non-renewal fires this second
                            // event, with the same revenue and currency as the first.
                            if (!vip.isRenewal()) {
                                AdjustUtil.trackEventWithRevenue(context, context.getString(R.string.adjust_first_purchase_token), revenue, currencyCode, data.getOrderId());
                            }

                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Map<String, String> params = new HashMap<>();
                            params.put("country", AppChannel.getChannelName(context));
                            params.put("product_id", data.getProductId());
                            params.put("message", String.valueOf(errorCode));
                            params.put("vpn_connected", ACVpnService.isConnected() ? "yes" : "no");
                            params.put("is_wifi", AppChannel.isChannelEnabled(context) ? "yes" : "no");
                            StatAgent.onEvent(context, "vip_purchase_change_fail", params);

                            // Codes 6 and 3 blacklist the token, so any later verify call with it
                            // stops before the network with code 7.
                            if (errorCode == 6
                                    || errorCode == 3) {
                                addIllegalPurchaseToken(context, data.getPurchaseToken());
                            }
                            if (listener != null) {
                                if (errorCode == 8) {
                                    // If the listener reports a pending order for the returned
                                    // email, nothing more is reported; otherwise this falls
                                    // through to onVerifyFailed(6).
                                    if (listener.hasPendingOrder(response.optString("email"))) {
                                        return;
                                    }
                                } else if (errorCode == 7) {
                                    // Code 7 always returns inside this branch: the listener
                                    // decides through canRetry, and onVerifyFailed(4) is sent only
                                    // when it refuses.
                                    int maxBindCount = response.optInt("max_bind_count");
                                    int lastVipLevel = 0;
                                    if (vipInfo != null) {
                                        lastVipLevel = vipInfo.optInt("level");
                                    }
                                    // With binding enabled, the server's last VIP level is passed
                                    // on (0 when data is absent); otherwise the level passed is
                                    // -1.
                                    if (response.optBoolean("enable_bind_account")) {
                                        if (!listener.canRetry(maxBindCount, lastVipLevel)) {
                                            listener.onVerifyFailed(4);
                                        }
                                        return;
                                    }
                                    lastVipLevel = -1;
                                    if (!listener.canRetry(maxBindCount, lastVipLevel)) {
                                        listener.onVerifyFailed(4);
                                        return;
                                    }
                                    return;
                                }
                                // Reached for every other code, including 0 without data and code
                                // 8 with no pending order.
                                listener.onVerifyFailed(6);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any JSON or request error lands here and is reported as code 0.
                    Logger.errorWithThrowable(TAG, e, "verify order exception ");
                    if (listener != null) {
                        listener.onVerifyFailed(0);
                    }
                }
            };

            // verifyOrder returns the reply text directly, so the whole request runs as a task on
            // PriorityExecutor instead of inside the details callback.
            PriorityExecutor.getInstance().execute(runnable);
        });
    }

    /**
     * An empty token is never treated as blacklisted, so it always goes on to server verification.
     */
    private static boolean isIllegalPurchaseToken(Context context, String token) {
        if (TextUtils.isEmpty(token)) {
            Logger.error(TAG, "isIllegalPurchaseToken: token is empty!");
            return false;
        }
        Logger.debug(TAG, "isIllegalPurchaseToken token: " + token);
        SpKV store = VpnSettings.openStore(context);
        Set<String> tokens = store.decodeStringSet("illegal_purchase_token");
        return tokens != null && tokens.contains(token);
    }

    private static void addIllegalPurchaseToken(Context context, String token) {
        if (TextUtils.isEmpty(token)) {
            Logger.error(TAG, "addIllegalPurchaseToken: token is empty!");
            return;
        }
        Logger.debug(TAG, "addIllegalPurchaseToken value: " + token);
        SpKV store = VpnSettings.openStore(context);
        // This reads, modifies and writes back the whole stored set; a token already present
        // leaves the set unchanged.
        Set<String> tokens = store.decodeStringSet("illegal_purchase_token");
        if (tokens == null) {
            tokens = new HashSet<>();
        }
        tokens.add(token);
        VpnSettings.openStore(context).encode("illegal_purchase_token", tokens);
    }

    /**
     * Entry point: a blacklisted token fails at once with code 7 without any network call; data
     * must be non-null because its token is read before anything else.
     */
    public static void verify(final Context context, final PurchaseData data, final OrderVerifyListener listener) {
        Logger.debug(TAG, "verify: " + data);
        if (isIllegalPurchaseToken(context, data.getPurchaseToken())) {
            Logger.error(TAG, "verify: isIllegalPurchaseToken");
            if (listener != null) {
                listener.onVerifyFailed(7);
            }
            return;
        }
        doVerify(context, data, listener);
    }
}
