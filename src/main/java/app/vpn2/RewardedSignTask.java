/*
 * Claims a rewarded-video bonus and stores the returned counters in the sign info. A static
 * running flag stops claims from overlapping. requestSignIfNeeded queues a new claim on the
 * priority executor when a reward is marked pending and the last attempt is over a minute old. run
 * posts the claim, updates stored state and reports to an optional listener on the main thread.
 */
package app.vpn2;

import app.api2.RewardApiDelegate;
import app.listener.ResultListener;
import app.ixvebex.IxveBex;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.ThreadUtils;
import app.vpn.TimeZoneUtils;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.rewarded.RewardedConfig;
import co.mellevel.lib.sign.RewardedVideoInfo;
import co.mellevel.lib.sign.SignInfo;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Claims a rewarded-video bonus from the server. On failure it marks the reward pending in
 * IxveBex so requestSignIfNeeded can retry it.
 */
public class RewardedSignTask implements Runnable, Prioritized {
    /**
     * Static and volatile so requestSignIfNeeded on any thread can see a claim in progress; set at
     * the start of run and cleared at its end.
     */
    private static volatile boolean running = false;
    private final int bonusMinutes;
    private final Context appContext;
    private final Priority priority;
    /**
     * A weak reference so the task does not keep the listener alive; a listener that has been
     * collected is skipped.
     */
    private WeakReference<ResultListener> callbackRef;

    public RewardedSignTask(final Context context, final Priority priority, int bonusMinutes, final ResultListener callback) {
        // Logs a fresh exception only for its stack trace, which records where the task was
        // created.
        Logger.verboseWithThrowable("sign", "RewardedSignTask init", new Exception());
        this.appContext = context.getApplicationContext();
        this.bonusMinutes = bonusMinutes;
        this.priority = priority;
        if (callback != null) {
            this.callbackRef = new WeakReference<>(callback);
        }
    }

    public static void requestSignIfNeeded(Context context) {
        //用户未激活
        if (VpnUserState.userInfo == null || VpnUserState.userInfo.userId == 0) {
            return;
        }
        //正在签到
        if (isRunning()) {
            return;
        }
        final Context app = context.getApplicationContext();
        if (!IxveBex.isPendingReward(app)) {
            return;
        }
        if (!DeviceInfo.isNetworkAvailable(app)) {
            return;
        }
        // Example: a timestamp saved 45000 ms ago gives 45000, which is not over 60000, so no new
        // claim is queued yet.
        long interval = System.currentTimeMillis() - IxveBex.getRewardTimestamp(app);
        if (interval > 60000) {
            // Reuses the minutes saved by the earlier attempt, since run stores them before
            // sending.
            int bonusMinutes = IxveBex.getRewardedMinutes(app);
            PriorityExecutor.getInstance().execute(new RewardedSignTask(app, Priority.NORMAL, bonusMinutes, null));
        }
    }

    private void notifyFailure() {
        // 设置需要发送签到接口
        IxveBex.setPendingReward(appContext, true);
        ThreadUtils.runOnMainThread(this::notifyCallback);
    }

    public static boolean isRunning() {
        return running;
    }

    private void notifyCallback() {
        if (callbackRef != null && callbackRef.get() != null) {
            callbackRef.get().onResult(bonusMinutes);
        }
    }


    @Override
    public int getPriority() {
        return priority.ordinal();
    }


    @Override
    public void run() {
        String response = null;
        running = true;
        // Saved before the request so a later retry claims the same amount.
        IxveBex.saveRewardMinutes(appContext, bonusMinutes);
        try {
            Logger.info("sign", "RewardedSignTask start:" + RewardedConfig.retryLimit);
            JSONObject paramJson = new JSONObject();
            paramJson.put("user_id", VpnUserState.userInfo.userId);
            paramJson.put("video_day_limit", RewardedConfig.retryLimit);
            // Converts minutes to seconds: 5 minutes sends 300.
            paramJson.put("bonus_seconds", bonusMinutes * 60);
            paramJson.put("tz", TimeZoneUtils.getTimeZoneOffset());
            // Each attempt gets a new random token.
            paramJson.put("token", UUID.randomUUID().toString());
            response = RewardApiDelegate.claimRewardedVideo(appContext, paramJson.toString());
            Logger.verbose("sign", "RewardedSignTask " + (response == null ? "null" : response));
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.optInt("code");
                //未成功
                if (code >= 30000) {
                    notifyFailure();
                } else {
                    // -1 stands for a field that the response lacks.
                    int bonusBalance = jsonObject.optInt("bonus_balance", -1);
                    int remainCount = jsonObject.optInt("remain_count", -1);
                    int doneCount = jsonObject.optInt("done_count", -1);

                    SignInfo signInfo = IxveBex.getSignInfo(appContext);
                    if (signInfo != null) {
                        signInfo.setBonusBalance(bonusBalance);
                        if (signInfo.rewardedVideoInfo == null) {
                            signInfo.rewardedVideoInfo = new RewardedVideoInfo();
                        }
                        signInfo.rewardedVideoInfo.setRewardCount(doneCount);
                        // remain_count is stored as the reward time and done_count as the reward
                        // count.
                        signInfo.rewardedVideoInfo.setRewardTime(remainCount);
                        IxveBex.saveSignInfo(appContext, signInfo);

                        //通知
                        String finalResponse = response;
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callbackRef != null && callbackRef.get() != null) {
                                    Logger.verbose("sign", "RewardedSignTask " + (finalResponse == null ? "null" : finalResponse));
                                    callbackRef.get().onResult(bonusMinutes);
                                }
                            }
                        });
                        // Cleared only after the sign info was saved, so every other path leaves a
                        // retry possible.
                        IxveBex.setPendingReward(appContext, false);
                    } else {
                        notifyFailure();
                    }
                }

            } else {
                notifyFailure();
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("RewardedSignTask", e, "io exception");
            // 判断当前是否为订阅用户
            boolean adShowed = VpnUserState.isVipActive() && VpnSettings.hasPendingReward(appContext);
            if (!adShowed) {
                notifyFailure();
            }

            DeviceInfo.reportError(e);
        }

        // Reached on every path because all exceptions are caught above; on success the listener
        // hears bonusMinutes first and then 0 from the post below.
        running = false;
        Logger.info("sign", "sign task end 1");
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackRef != null && callbackRef.get() != null) {
                    Logger.info("sign", "sign task end");
                    callbackRef.get().onResult(0);
                }
            }
        });
    }
}
