/*
 * Verifies one purchase with the app server and turns the reply into VIP state. It first asks
 * PurchaseManager for the product's details. On the PriorityExecutor it then builds a JSON body
 * from the purchase, the user, the price and the VPN state, and sends it through OrderVerifyApi. A
 * code 0 reply with data stores the returned VipInfo on the current user. Any other result is
 * logged as a stat event and mapped to an onVerifyFailed code. Adjust revenue events are sent
 * before the request and, for non-renewals, after success.
 */
package iap;

import app.vpn.VpnUserState;

import android.content.Context;
import android.text.TextUtils;

import app.util2.AdjustUtil;
import app.util3.AppChannel;

import account.AccountStore;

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

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import app.util.Logger;

import account.UserInfo;
import account.VipInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HmsOrderVerifier {

    /**
     * A null listener is allowed; each outcome is then silent apart from stats and logs.
     */
    public static void verifyOrder(final Context context, final PurchaseData purchaseData, final OrderVerifyListener listener) {
        final String tag = "HmsOrderApi";
        Logger.debug(tag, "verify: " + purchaseData);

        List<String> productIds = new ArrayList<>();
        productIds.add(purchaseData.getProductId());
        PurchaseManager.getInstance().obtainProductDetails(context, productIds, details -> {
                // The synchronous verify call runs on the PriorityExecutor, not on the thread that
                // delivered the details.
                PriorityExecutor.getInstance().execute(() -> {
                    ProductDetail productDetail = null;

                    // Null or empty details, or no matching id, leave productDetail null, so the
                    // price fields are left out of the body.
                    if (details != null && !details.isEmpty()) {
                        for (ProductDetail detail : details) {
                            if (TextUtils.equals(detail.getProductId(), purchaseData.getProductId())) {
                                productDetail = detail;
                                break;
                            }
                        }
                    }

                    double priceValue = 0.0;
                    String currencyCode = null;
                    if (productDetail != null) {
                        // Micros are millionths of the currency unit, so 4990000 becomes 4.99.
                        // Without details the revenue is 0.0 with a null currency.
                        priceValue = productDetail.getPriceAmountMicros() / 1000000.0;
                        currencyCode = productDetail.getCurrencyCode();
                    }
                    // This subscribe event is sent on every verify attempt, before the server has
                    // answered.
                    AdjustUtil.trackEventWithRevenue(context,
                            context.getString(R.string.adjust_first_subscribe_token),
                            priceValue, currencyCode,
                            purchaseData.getOrderId());

                    try {
                        JSONObject body = new JSONObject();
                        UserInfo userInfo = VpnUserState.userInfo;
                        // Without a user the body carries no token or user_id.
                        if (userInfo != null) {
                            body.put("token", userInfo.token);
                            body.put("user_id", userInfo.userId);
                        }
                        body.put("orderId", purchaseData.getOrderId());
                        body.put("packageName", context.getPackageName());
                        body.put("productId", purchaseData.getProductId());
                        body.put("purchaseTime", purchaseData.getPurchaseTime());
                        body.put("purchase_token", purchaseData.getPurchaseToken());
                        body.put("subscription_id", purchaseData.getSubscriptionId());
                        body.put("data_signature", purchaseData.getSignature());
                        // non_organic is the negation of PurchaseConfig2's organic check.
                        body.put("non_organic", !PurchaseConfig2.getInstance().isOrganicUser(context));

                        if (productDetail != null) {
                            body.put("price_currency_code", productDetail.getCurrencyCode());
                            body.put("price", productDetail.getPrice());
                            body.put("price_amount_micros", productDetail.getPriceAmountMicros());
                        }

                        VpnAgent vpnAgent = VpnAgent.getInstance(context);
                        boolean vpnConnected = vpnAgent.isServiceRunning();
                        // Sent as the string "true" or "false", not as a JSON boolean. vpn_country
                        // is added only when connected with a selected server.
                        body.put("vpn_connected", String.valueOf(vpnConnected));
                        if (vpnConnected) {
                            VpnServer server = vpnAgent.getSelectedServer();
                            if (server != null) {
                                body.put("vpn_country", server.country);
                            }
                        }

                        Logger.debug(tag, "doVerify run body for order: " + purchaseData.getOrderId());
                        String secureResponse = OrderVerifyApi.verifyOrder(context, body.toString());
                        Logger.debug(tag, "doVerify run response: " + secureResponse);
                        // The pending entry is dropped once the API call returns, whatever the
                        // reply. If the call throws, the catch below runs and the entry stays.
                        OrderVerifier.getInstance().removePending(purchaseData.getPurchaseToken());

                        // A null reply fails with code 6.
                        if (secureResponse == null) {
                            if (listener != null) {
                                listener.onVerifyFailed(6);
                            }
                        } else {
                            JSONObject json = new JSONObject(secureResponse);
                            int code = json.getInt("code");
                            JSONObject responseData = json.optJSONObject("data");
                            // Success needs both code 0 and a data object; code 0 without data
                            // takes the failure branch and ends as code 6.
                            if (code == 0 && responseData != null) {
                                // Checked before the new VipInfo is saved, so the event marks a
                                // change from non-VIP.
                                if (!VpnUserState.isVipActive()) {
                                    Map<String, String> dataMap = new HashMap<>();
                                    dataMap.put("country", AppChannel.getChannelName(context));
                                    dataMap.put("product_id", purchaseData.getProductId());
                                    dataMap.put("is_wifi", (AppChannel.isChannelEnabled(context) ? "yes" : "no"));
                                    StatAgent.onEvent(context, "vip_purchase_change_ok", dataMap);
                                }
                                VipInfo info = new Gson().fromJson(responseData.toString(), VipInfo.class);
                                // Platform 5 and type "sub" are set on every VipInfo built here,
                                // before refresh.
                                info.setPlatform(5);
                                info.setType("sub");
                                info.refresh();
                                // The server's user_id is adopted only while the local id is still
                                // 0.
                                if (VpnUserState.userInfo != null && VpnUserState.userInfo.userId == 0) {
                                    VpnUserState.userInfo.userId = responseData.optInt("user_id");
                                }

                                if (VpnUserState.userInfo != null) {
                                    VpnUserState.userInfo.setVipInfo(info);
                                }
                                // saveUserInfo is called even when there is no current user,
                                // passing that null value.
                                VpnUserState.saveUserInfo(context, VpnUserState.userInfo, true);
                                // A missing or zero max_bind_count leaves the stored value
                                // unchanged.
                                int maxBindCount = responseData.optInt("max_bind_count");
                                if (maxBindCount != 0) {
                                    AccountStore.getInstance(context).saveMaxBindCount(maxBindCount);
                                }
                                // The first-purchase event fires only for non-renewals, with the
                                // same price and currency as the earlier event.
                                if (!info.isRenewal()) {
                                    AdjustUtil.trackEventWithRevenue(context,
                                            context.getString(R.string.adjust_first_purchase_token),
                                            priceValue, currencyCode,
                                            purchaseData.getOrderId());
                                }
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else {
                                Map<String, String> dataMap = new HashMap<>();
                                dataMap.put("country", AppChannel.getChannelName(context));
                                dataMap.put("product_id", purchaseData.getProductId());
                                // The server's code becomes the stat message, e.g. "7".
                                dataMap.put("message", String.valueOf(code));
                                dataMap.put("vpn_connected", (ACVpnService.isConnected() ? "yes" : "no"));
                                dataMap.put("is_wifi", (AppChannel.isChannelEnabled(context) ? "yes" : "no"));
                                StatAgent.onEvent(context, "vip_purchase_change_fail", dataMap);
                                int enableBindCount;
                                int vipLevel;
                                int maxBindCount;
                                if (listener != null) {
                                    // For code 8 the listener gets the top-level email and fails
                                    // with 6 only when it reports no pending order for it.
                                    if (code == 8) {
                                        String email = json.optString("email");
                                        if (!listener.hasPendingOrder(email)) {
                                            listener.onVerifyFailed(6);
                                        }
                                    } else if (code == 7) {
                                        // For code 7, max_bind_count comes from the top level and
                                        // the level from data. enableBindCount is that level when
                                        // enable_bind_account is true, otherwise -1. Level 2 with
                                        // the flag set gives canRetry(max, 2); without the flag it
                                        // gives canRetry(max, -1). A false answer fails with 4.
                                        maxBindCount = json.optInt("max_bind_count");
                                        vipLevel = (responseData != null) ? responseData.optInt("level") : 0;
                                        enableBindCount = json.optBoolean("enable_bind_account") ? vipLevel : -1;
                                        if (!listener.canRetry(maxBindCount, enableBindCount)) {
                                            listener.onVerifyFailed(4);
                                        }
                                    } else {
                                        // Any other code, including 0 without data, fails with 6.
                                        listener.onVerifyFailed(6);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // JSON errors, such as a reply with no integer code, and exceptions from
                        // the API or storage calls all end as code 0.
                        Logger.errorWithThrowable(tag, e, "verify order exception");
                        if (listener != null) {
                            listener.onVerifyFailed(0);
                        }
                    }
                });
        });
    }
}
