/*
 * Refreshes the user's subscription state from the status API. shouldQuery gates it: nothing runs
 * while a query is in flight or when remain queries are disabled, and otherwise only once more
 * than two hours have passed since the stored update time. run adds a backup API server, then
 * queryRemain posts the token, user id and app type. From the reply it stores the bind limit, VIP
 * details, social account and user id, schedules a DeviceQueryTask and records the update time. On
 * success the account becomes VpnUserState.userInfo and is saved.
 */
package app.vpn2;

import app.api2.MainApiDelegate;
import app.device.DeviceQueryTask;
import app.util.Logger;
import app.vpn.UrlEngine;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.stat.executor.Prioritized;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import account.UserInfo;
import account.VipInfo;

import account.AccountStore;
import account.ThirdAccount;

public class RemainQueryTask implements Runnable, Prioritized {
    /**
     * Set when an instance is built and reset to 0 when it runs.
     */
    private static final AtomicLong lastQueryTime = new AtomicLong(0);
    /**
     * True only while run executes, and shouldQuery returns false during that time.
     */
    private static volatile boolean querying;
    private final Context context;
    private final UserInfo account;

    public RemainQueryTask(Context context, UserInfo account) {
        this.context = context.getApplicationContext();
        this.account = account;
        lastQueryTime.set(System.currentTimeMillis());
    }

    public static boolean shouldQuery(Context context) {
        if (!querying
                && VpnHelper.isQueryRemain(context)) {
            long lastQueryTime = VpnSettings.getUpdateUserInfoTime(context);
            // 2 * 60 * 60 * 1000 = 7,200,000 ms, so a stored time of 0 always passes.
            return System.currentTimeMillis() - lastQueryTime > 2 * 60 * 60 * 1000;
        }
        return false;
    }

    private boolean queryRemain(Context context, UserInfo userInfo) {
        // A null account, or any error thrown below, including a malformed reply, yields false.
        // run then leaves VpnUserState untouched.
        if (userInfo == null) {
            return false;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("token", userInfo.token);
            obj.put("user_id", userInfo.userId);
            obj.put("app_type", VpnHelper.getMetaInt(context, "app_type"));

            Logger.warn("api-status", "query remain");
            String queryRet = MainApiDelegate.queryStatus(context, obj.toString());
            // the response carries the oauth token, so only its length is logged
            Logger.warn("api-status", "query remain resp %s", TextUtils.isEmpty(queryRet) ? 0 : queryRet.length());

            // A null or empty reply changes nothing and returns false.
            if (!TextUtils.isEmpty(queryRet)) {
                // Stays an empty VipInfo when the reply has no vip object, and that empty object
                // is still set on userInfo below.
                VipInfo vipInfo = new VipInfo();

                JSONObject jsonObject = new JSONObject(queryRet);

                int maxBindCount = jsonObject.optInt("max_bind_count");
                // A missing or zero max_bind_count keeps the stored value, since optInt returns 0
                // for a missing key.
                if (maxBindCount != 0) {
                    AccountStore.getInstance(context).saveMaxBindCount(maxBindCount);
                }

                JSONObject vipJson = jsonObject.optJSONObject("vip");
                if (vipJson != null) {
                    vipInfo = new VipInfo();
                    vipInfo.setProductId(vipJson.optString("product_id"));
                    vipInfo.setProductName(vipJson.optString("product_name"));
                    vipInfo.setProductPeriod(vipJson.optString("product_period"));
                    vipInfo.setExpireTime(vipJson.optLong("expire_at_ms"));
                    // response_at_ms is read from the top level of the reply, not from the vip
                    // object.
                    vipInfo.setResponseAtMs(jsonObject.optLong("response_at_ms"));
                    vipInfo.setAutoRenew(vipJson.optInt("auto_renew_status") > 0);
                    vipInfo.setInGracePeriod(vipJson.optInt("in_grace_period"));
                    vipInfo.setTrial(vipJson.optInt("is_trial"));
                    vipInfo.setEffectiveTime(vipJson.optLong("effective_at_ms"));
                    vipInfo.setType(vipJson.optString("type"));
                    vipInfo.refresh();
                    vipInfo.setMaxBindCount(maxBindCount);

                    JSONObject paymentJso = vipJson.optJSONObject("payment");
                    if (paymentJso != null) {
                        vipInfo.setPlatform(paymentJso.optInt("platform"));
                        vipInfo.setOrderId(paymentJso.optString("order_id"));
                        vipInfo.setLevel(paymentJso.optInt("level"));
                    }

                    JSONArray functions = vipJson.optJSONArray("functions");
                    // Each function whose type is "country" or "streaming" adds every string in
                    // its value array. A matching entry without a value array throws, which aborts
                    // the query after the bind count has already been saved.
                    if (functions != null && functions.length() > 0) {
                        for (int i = 0; i < functions.length(); i++) {
                            String country = "country";
                            if (TextUtils.equals(country, functions.getJSONObject(i).optString("type"))) {
                                JSONArray countryArray = functions.getJSONObject(i).getJSONArray("value");
                                if (countryArray.length() > 0) {
                                    for (int j = 0; j < countryArray.length(); j++) {
                                        vipInfo.addCountry(countryArray.getString(j));
                                    }
                                }
                            }
                            String streaming = "streaming";
                            if (TextUtils.equals(streaming, functions.getJSONObject(i).optString("type"))) {
                                JSONArray streamingArray = functions.getJSONObject(i).getJSONArray("value");
                                if (streamingArray.length() > 0) {
                                    for (int j = 0; j < streamingArray.length(); j++) {
                                        vipInfo.addStreaming(streamingArray.getString(j));
                                    }
                                }
                            }
                        }
                    }
                    // applyAdReward is called only when the reply had a vip object.
                    VpnUserState.applyAdReward(vipInfo);

                }

                Logger.debug("api-oauth", "Oauth account=" + AccountStore.getInstance(context).getThirdAccount());
                JSONObject socialJson = jsonObject.optJSONObject("social");
                // With a social object, the oauth token is saved and the existing third account,
                // or a new one, is updated and saved. Without one, the stored account is cleared.
                if (socialJson != null) {
                    String oauthToken = socialJson.optString("oauth_token");
                    AccountStore.getInstance(context).saveOauthToken(oauthToken);

                    ThirdAccount thirdAccount = AccountStore.getInstance(context).getThirdAccount();
                    if (thirdAccount == null) {
                        thirdAccount = new ThirdAccount();
                    }
                    thirdAccount.setBoundCount(socialJson.optInt("current_bind_count"));
                    thirdAccount.setAccount(socialJson.optString("email"));
                    thirdAccount.setType(socialJson.optInt("platform_type"));
                    thirdAccount.setSocialUid(socialJson.optString("uid"));

                    AccountStore.getInstance(context).saveThirdAccount(thirdAccount);
                } else {
                    AccountStore.getInstance(context).clearAccount();
                }

                // Handed to the PriorityExecutor rather than run inline.
                PriorityExecutor.getInstance().execute(new DeviceQueryTask(context, null));

                userInfo.setVipInfo(vipInfo);
                // This is the time shouldQuery compares against, so a successful parse holds off
                // the next query for two hours.
                VpnSettings.setUpdateUserInfoTime(context, System.currentTimeMillis());

                // queryRet was already checked to be non-empty, so this branch always returns
                // true. The reply is parsed a second time only to read user_id.
                if (!TextUtils.isEmpty(queryRet)) {
                    JSONObject retJson = new JSONObject(queryRet);
                    long userId = retJson.optLong("user_id");
                    // A missing or non-positive user_id keeps the stored id.
                    if (userId > 0) {
                        VpnSettings.setUserId(context, userId);
                    }
                    return true;
                }
            }
        } catch (Throwable e) {
            Logger.errorWithThrowable("api-status", e, "query remain exception");
        }
        return false;
    }

    @Override
    public int getPriority() {
        return Priority.NORMAL.ordinal();
    }

    @Override
    public void run() {
        lastQueryTime.set(0);
        querying = true;

        UrlEngine.addBackupApiServer(context);

        boolean success = queryRemain(context, account);
        if (success) {
            VpnUserState.userInfo = account;
            VpnUserState.saveUserInfo(context, account, true);
        }
        // queryRemain catches every Throwable, so a failed query still clears this flag.
        querying = false;
    }
}
