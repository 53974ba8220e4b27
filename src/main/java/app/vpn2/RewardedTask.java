/*
 * Verifies a reward with the server, applies the returned VIP period to the stored user and tracks
 * accumulated rewarded time in VpnSettings. requestRewardIfNeeded retries a pending reward through
 * the priority executor once more than a minute has passed since the last verify. run sends the
 * request, updates the VIP info and rewarded time, saves the user, notifies the optional listener
 * on its own thread and, after a parsed response, prepares a ping. A static running flag keeps
 * retries from starting while a task runs.
 */
package app.vpn2;

import app.api2.RewardApiDelegate;
import app.listener.ResultListener;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

import org.json.JSONObject;

public class RewardedTask implements Runnable, Prioritized {
    /**
     * Set at the start of run and cleared only after the listener has been called.
     */
    private static volatile boolean running = false;
    private final int rewardMinutes;
    private final int rewardType;
    private final Context appContext;
    private final Priority priority;
    private WeakReference<ResultListener> callbackRef;

    public RewardedTask(Context context, Priority priority, int rewardMinutes, ResultListener callback) {
        // Uses 3 as the default reward type.
        this(context, priority, rewardMinutes, 3, callback);
    }

    public RewardedTask(Context context, Priority priority, int rewardMinutes, int rewardType, ResultListener callback) {
        this.appContext = context.getApplicationContext();
        this.rewardMinutes = rewardMinutes;
        this.priority = priority;
        this.rewardType = rewardType;
        if (callback != null) {
            this.callbackRef = new WeakReference<>(callback);
        }
    }

    public static void requestRewardIfNeeded(Context context) {
        //用户未激活
        if (VpnUserState.userInfo == null || VpnUserState.userInfo.userId == 0) {
            return;
        }
        //正在发送奖励
        if (isRunning()) {
            return;
        }
        Context app = context.getApplicationContext();
        if (!VpnSettings.hasPendingReward(app)) {
            return;
        }
        if (!DeviceInfo.isNetworkAvailable(app)) {
            return;
        }
        // Example: a verify 90000 ms ago gives 90000, which is over 60000, so a new task is queued
        // with the stored minutes.
        long interval = System.currentTimeMillis() - VpnSettings.getVerifyRewardTimestamp(app);
        if (interval > 60000) {
            int bonusMinutes = VpnSettings.getPlatformRewardedMinutes(app);
            PriorityExecutor.getInstance().execute(new RewardedTask(app, Priority.NORMAL, bonusMinutes, null));
        }
    }


    public static boolean isRunning() {
        return running;
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }


    @Override
    public void run() {
        String response = null;
        running = true;
        // Saved before the request so requestRewardIfNeeded retries with the same minutes.
        VpnSettings.setPlatformRewardedMinutes(appContext, rewardMinutes);
        boolean reached = false;
        // What the listener hears: the reward's addition_ms after a response, else 0.
        int result = 0;
        try {
            // The nonce is a random number below 10000000 followed by "user_id" and the id; e.g.
            // 42 and user 7 give "42user_id7".
            String nonce = new SecureRandom().nextInt(10000000) + "user_id" + VpnUserState.userInfo.userId;
            VpnHelper.buildApiHeadersWithNonce(appContext, nonce);
            JSONObject paramJson = new JSONObject();
            paramJson.put("user_id", VpnUserState.userInfo.userId);
            paramJson.put("type", rewardType);
            paramJson.put("rewarded_minutes", rewardMinutes);
            response = RewardApiDelegate.verifyRewards(appContext, paramJson.toString());
            Logger.info("RewardedTask", "response %s", response);
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);

                // Missing fields read as 0.
                long expireAt = jsonObject.optLong("expire_at_ms");
                long respTime = jsonObject.optLong("response_at_ms");
                VpnUserState.userInfo.getVipInfo().setExpireTime(expireAt);
                VpnUserState.userInfo.getVipInfo().setResponseAtMs(respTime);
                VpnUserState.userInfo.getVipInfo().setStartTime(respTime);
                VpnUserState.userInfo.getVipInfo().vipType = jsonObject.optString("vip_type");
                // Status, order id and platform are reset, replacing any earlier purchase details
                // on the VIP info.
                VpnUserState.userInfo.getVipInfo().setStatus(0);
                VpnUserState.userInfo.getVipInfo().setOrderId("");
                VpnUserState.userInfo.getVipInfo().setPlatform(0);
                VpnSettings.setUpdateUserInfoTime(appContext, System.currentTimeMillis());

                JSONObject rewardJson = jsonObject.optJSONObject("reward");

                // The default reward is the server's remaining period; e.g. expire 1000000 and
                // response 400000 give 600000 ms.
                long rewardTimeMs = expireAt - respTime;
                if (rewardJson != null) {
                    long additionMs = rewardJson.optLong("addition_ms", 0);
                    if (additionMs > 0) {
                        long oldTimeMillis = VpnSettings.getRewardedTimeMillis(appContext);
                        long oldTimeStamp = VpnSettings.getRewardedTimestamp(appContext);
                        // With no earlier total or timestamp, addition_ms starts a new total and
                        // timestamp. Otherwise it is added and the old timestamp is kept; e.g.
                        // 300000 plus 200000 gives 500000.
                        if (oldTimeMillis <= 0 || oldTimeStamp <= 0) {
                            rewardTimeMs = additionMs;
                            VpnSettings.setRewardedTimeMillis(appContext, rewardTimeMs);
                            VpnSettings.setRewardedTimestamp(appContext, System.currentTimeMillis());
                        } else {
                            rewardTimeMs = additionMs + oldTimeMillis;
                            VpnSettings.setRewardedTimeMillis(appContext, rewardTimeMs);
                        }
                    } else {
                        //没有追加时长,以服务器有效期为上限
                        VpnSettings.setRewardedTimeMillis(appContext, rewardTimeMs);
                        VpnSettings.setRewardedTimestamp(appContext, System.currentTimeMillis());
                    }
                } else {
                    //没有追加时长,以服务器有效期为上限
                    VpnSettings.setRewardedTimeMillis(appContext, rewardTimeMs);
                    VpnSettings.setRewardedTimestamp(appContext, System.currentTimeMillis());
                }

                VpnSettings.syncAllProperties(appContext);
                VpnUserState.saveUserInfo(appContext, VpnUserState.userInfo, true);
                reached = true;
                // The listener hears addition_ms narrowed to an int, or 0 when there is no reward
                // object.
                result = rewardJson == null ? 0 : (int) rewardJson.optLong("addition_ms");
            }
            // Any completed request clears the pending flag, even when the response was empty.
            VpnSettings.setPendingReward(appContext, false);
        } catch (AuthorizeException exception) {
            Logger.errorWithThrowable("RewardedTask", exception, "auth exception");
            // An authorization error also clears the pending flag, so it is not retried.
            VpnSettings.setPendingReward(appContext, false);
        } catch (IllegalStateException stateExcept) {
            // Neither logged nor reported.
        } catch (Exception e) {
            // Here and in the IllegalStateException case the pending flag stays set, so
            // requestRewardIfNeeded can retry.
            Logger.errorWithThrowable("RewardedTask", e, "unexpected exception");
            DeviceInfo.reportError(e);
        }

        //通知
        if (callbackRef != null && callbackRef.get() != null) {
            // Called on the thread running the task, not posted to the main thread.
            callbackRef.get().onResult(result);
        }
        running = false;

        // Only a non-empty, parsed response triggers a fresh ping preparation.
        if (reached) {
            VpnAgent.getInstance(appContext).preparePing(true);
        }
    }
}
