/*
 * Refreshes the signed-in user's VIP status from the server and updates local account state.
 * start() queues a task on PriorityExecutor at HIGH priority. run() registers a backup API server,
 * then queryVipState posts the token, user id and app_type, parses the reply into a VipInfo,
 * stores the bind limit, OAuth token and social account in AccountStore, and may start a
 * DeviceQueryTask. On success, the user object captured at construction becomes
 * VpnUserState.userInfo and is saved. The listener is then told success or failure from
 * VpnUserState.isVipActive(), not from whether the query itself worked.
 */
package app.webpay;

import account.AccountStore;
import account.ThirdAccount;
import android.content.Context;
import android.text.TextUtils;
import app.api2.MainApiDelegate;
import app.device.DeviceQueryTask;
import app.util.Logger;
import app.vpn.UrlEngine;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import org.json.JSONArray;
import org.json.JSONObject;
import account.UserInfo;
import account.VipInfo;

public class VipStateTask implements Runnable, Prioritized {
    /**
     * The application context, so the queued task does not keep an Activity alive.
     */
    private final Context appContext;
    /**
     * Snapshot of VpnUserState.userInfo taken when the task is built; queryVipState changes this
     * object, and run() publishes it only if the query succeeds.
     */
    private final UserInfo account;
    private final Callback2 listener;

    public interface Callback2 {
        void onFailure();

        void onSuccess();
    }

    private VipStateTask(Context context, Callback2 listener2) {
        this.appContext = context.getApplicationContext();
        this.account = VpnUserState.userInfo;
        this.listener = listener2;
    }

    /**
     * Constructs the task on the caller's thread, so the user snapshot reflects the state at this
     * call, not the state when the executor runs it.
     */
    public static void start(Context context, Callback2 listener2) {
        PriorityExecutor.getInstance().execute(new VipStateTask(context, listener2));
    }

    /**
     * Returns true only when a non-empty reply is parsed without throwing; a null account, an
     * empty reply or any Throwable gives false.
     */
    private boolean queryVipState(Context context, UserInfo account2) {
        VipInfo vip;
        if (account2 == null) {
            return false;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("token", account2.token);
            params.put("user_id", account2.userId);
            params.put("app_type", VpnHelper.getMetaInt(context, "app_type"));
            Logger.warn("QueryVipStateTask", "query remain");
            String resp = MainApiDelegate.queryStatus(context, params.toString());
            Logger.warn("QueryVipStateTask", "query remain resp %s", resp);
            if (!TextUtils.isEmpty(resp)) {
                VipInfo vip2 = new VipInfo();
                JSONObject obj = new JSONObject(resp);
                int max_bind_count = obj.optInt("max_bind_count");
                // A missing or zero max_bind_count leaves the stored limit unchanged.
                if (max_bind_count != 0) {
                    AccountStore.getInstance(context).saveMaxBindCount(max_bind_count);
                }
                JSONObject jsonObject = obj.optJSONObject("vip");
                // Without a "vip" object the account gets a blank VipInfo, which replaces any
                // earlier one.
                if (jsonObject != null) {
                    vip = new VipInfo();
                    vip.setProductId(jsonObject.optString("product_id"));
                    vip.setProductName(jsonObject.optString("product_name"));
                    vip.setProductPeriod(jsonObject.optString("product_period"));
                    vip.setExpireTime(jsonObject.optLong("expire_at_ms"));
                    vip.setResponseAtMs(obj.optLong("response_at_ms"));
                    vip.setAutoRenew(jsonObject.optInt("auto_renew_status") > 0);
                    vip.setInGracePeriod(jsonObject.optInt("in_grace_period"));
                    vip.setTrial(jsonObject.optInt("is_trial"));
                    vip.setEffectiveTime(jsonObject.optLong("effective_at_ms"));
                    vip.setType(jsonObject.optString("type"));
                    // refresh() runs before max bind count and payment details are set, so it only
                    // sees the fields set above it.
                    vip.refresh();
                    vip.setMaxBindCount(max_bind_count);
                    JSONObject payObj = jsonObject.optJSONObject("payment");
                    if (payObj != null) {
                        vip.setPlatform(payObj.optInt("platform"));
                        vip.setOrderId(payObj.optString("order_id"));
                        vip.setLevel(payObj.optInt("level"));
                    }
                    JSONArray functionArray = jsonObject.optJSONArray("functions");
                    if (functionArray != null && functionArray.length() > 0) {
                        // Only entries of type "country" or "streaming" contribute their "value"
                        // strings. A matching entry without a "value" array throws JSONException,
                        // which is caught below: the query returns false after the bind count has
                        // already been saved.
                        for (int i = 0; i < functionArray.length(); i++) {
                            if (TextUtils.equals("country", functionArray.getJSONObject(i).optString("type"))) {
                                JSONArray mArray = functionArray.getJSONObject(i).getJSONArray("value");
                                if (mArray.length() > 0) {
                                    for (int j = 0; j < mArray.length(); j++) {
                                        vip.addCountry(mArray.getString(j));
                                    }
                                }
                            }
                            if (TextUtils.equals("streaming", functionArray.getJSONObject(i).optString("type"))) {
                                JSONArray mArray2 = functionArray.getJSONObject(i).getJSONArray("value");
                                if (mArray2.length() > 0) {
                                    for (int j2 = 0; j2 < mArray2.length(); j2++) {
                                        vip.addStreaming(mArray2.getString(j2));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    vip = vip2;
                }
                Logger.debug("QueryVipStateTask", "response=" + resp + "\nOauth account=" + AccountStore.getInstance(context).getThirdAccount());
                JSONObject socailObj = obj.optJSONObject("social");
                // A "social" object refreshes the stored OAuth token and third-party account;
                // without it, the stored account is cleared.
                if (socailObj != null) {
                    String token = socailObj.optString("oauth_token");
                    AccountStore.getInstance(context).saveOauthToken(token);
                    // A non-empty token starts a device list refresh on the same executor, passing
                    // no callback.
                    if (!TextUtils.isEmpty(token)) {
                        PriorityExecutor.getInstance().execute(new DeviceQueryTask(context, null));
                    }
                    ThirdAccount thirdAccount = AccountStore.getInstance(context).getThirdAccount();
                    // The stored account is updated in place when there is one, so any fields not
                    // set below keep their values.
                    if (thirdAccount == null) {
                        thirdAccount = new ThirdAccount();
                    }
                    thirdAccount.setBoundCount(socailObj.optInt("current_bind_count"));
                    thirdAccount.setAccount(socailObj.optString("email"));
                    thirdAccount.setType(socailObj.optInt("platform_type"));
                    thirdAccount.setSocialUid(socailObj.optString("uid"));
                    AccountStore.getInstance(context).saveThirdAccount(thirdAccount);
                } else {
                    AccountStore.getInstance(context).clearAccount();
                }
                // The VIP info is only set on the captured account here; it reaches VpnUserState
                // when run() sees true.
                account2.setVipInfo(vip);
                VpnSettings.setUpdateUserInfoTime(context, System.currentTimeMillis());
                if (TextUtils.isEmpty(resp)) {
                    return false;
                }
                // The reply is parsed again to read user_id. Only a positive id is stored, but any
                // value still counts as success; e.g. a missing id reads as 0 and returns true.
                long userId = new JSONObject(resp).optLong("user_id");
                if (userId <= 0) {
                    return true;
                }
                VpnSettings.setUserId(context, userId);
                return true;
            }
        } catch (Throwable e) {
            // Catching Throwable turns any error during parsing or the request into a plain false
            // result.
            Logger.errorWithThrowable("QueryVipStateTask", e, "query remain exception");
        }
        return false;
    }

    @Override
    public int getPriority() {
        // The executor orders tasks by the ordinal of Priority.HIGH.
        return Priority.HIGH.ordinal();
    }

    @Override
    public void run() {
        // The backup API server is registered before the query, so the request can use it.
        UrlEngine.addBackupApiServer(this.appContext);
        if (queryVipState(this.appContext, this.account)) {
            VpnUserState.userInfo = this.account;
            VpnUserState.saveUserInfo(this.appContext, this.account, true);
        }
        if (this.listener != null) {
            // The listener reflects the global VIP state, so a failed query with an earlier active
            // VIP still reports success.
            if (!VpnUserState.isVipActive()) {
                this.listener.onFailure();
            } else {
                this.listener.onSuccess();
            }
        }
    }
}
