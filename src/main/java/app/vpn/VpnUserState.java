/*
 * Holds VPN user state in static fields: the signed-in user, a vip flag, and per-protocol server
 * lists with snapshot copies. Reward time is a start timestamp and a duration read from
 * VpnSettings. loadUserInfo reads user.dat and saveUserInfo writes it, and both recompute vip.
 * loadUserInfo broadcasts STEP_REFRESH_USER_INFO on the activate action after parsing any non-null
 * user; saveUserInfo does so only when fromServer is true. While a reward runs, the server getters
 * return snapshot lists instead of live ones. appContext must be set first, because several
 * methods read settings through it instead of the passed Context.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import com.google.gson.Gson;

import app.config.RemoteConfigManager;
import app.util.JsonUtil;
import app.util.Logger;
import app.userprop.UserPropertyUtil;
import account.UserInfo;
import account.VipInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VpnUserState {

    /**
     * Within this class only loadUserInfo assigns it. isVipActive and isPaidSubscriber treat null
     * as not VIP.
     */
    public static volatile UserInfo userInfo;
    private static volatile boolean userLoaded = false;
    /**
     * Set from the stored user by loadUserInfo. saveUserInfo also sets it, and there unexpired
     * reward time alone is enough to make it true.
     */
    private static volatile boolean vip = false;
    /**
     * Created lazily by addSpecialTag. It holds distinct non-empty tags in the order they were
     * added.
     */
    private static List specialTags = null;
    /**
     * isRewardActive, isPaidSubscriber, checkRewardExpired and applyAdReward read settings through
     * this field, so it must be non-null before they run.
     */
    public static Context appContext;

    public static long lastCheckTime = 0;
    public static boolean enabled = true;

    /**
     * Live server lists, keyed in getServersByType as ov, ipsec, ssr, issr and wg.
     */
    public static List ovServers = new ArrayList<>();
    public static List ipsecServers = new ArrayList<>();
    public static List ssrServers = new ArrayList<>();
    public static List issrServers = new ArrayList<>();
    public static List wgServers = new ArrayList<>();

    /**
     * Snapshot lists served while a reward is active. A getter refreshes one by replacing it with
     * a new copy, never by updating it in place.
     */
    public static List ovServersCache = new ArrayList<>();
    public static List ipsecServersCache = new ArrayList<>();
    public static List ssrServersCache = new ArrayList<>();
    public static List issrServersCache = new ArrayList<>();
    public static List wgServersCache = new ArrayList<>();

    public static boolean resetFlag = false;
    public static volatile String userToken;

    public static final Map sessionCache = new HashMap<>();
    public static HashMap extraParams = new HashMap<>(4, 1.0F);

    /**
     * Null, empty and duplicate tags are ignored. The logged index is the tag's position, so the
     * first tag logs 0.
     */
    public static void addSpecialTag(String tag) {
        if (specialTags == null) {
            specialTags = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(tag) && !specialTags.contains(tag)) {
            specialTags.add(tag);
            Logger.debug("special tag", "tag: %s ,index: %s", tag, specialTags.indexOf(tag));

        }
    }

    /**
     * Only reward-based VIP is checked; users who are not VIP, and paid subscribers, return at
     * once.
     */
    public static void checkRewardExpired() {
        if (!isVipActive() || isPaidSubscriber()) {
            return;
        }

        long rewardedTimeMillis = VpnSettings.getRewardedTimeMillis(appContext);
        long rewardedTimestamp = VpnSettings.getRewardedTimestamp(appContext);
        if (rewardedTimestamp > 0 && rewardedTimeMillis > 0) {
            // Remaining time is the duration minus the time elapsed since the start. For example,
            // a 3,600,000 ms reward started 4,000,000 ms ago gives -400,000, so
            // filterFreeServers(true) is called.
            long realRemainingTime = rewardedTimeMillis - (System.currentTimeMillis() - rewardedTimestamp);
            if (realRemainingTime <= 0) {
                VpnAgent.getInstance(appContext).filterFreeServers(true);
            }
        }
    }

    /**
     * Also resets resetFlag. All lists are cleared in place, so a caller still holding a returned
     * list sees it empty.
     */
    public static void clearServerLists() {
        resetFlag = false;
        ovServers.clear();
        ipsecServers.clear();
        ssrServers.clear();
        issrServers.clear();
        wgServers.clear();

        ovServersCache.clear();
        ipsecServersCache.clear();
        ssrServersCache.clear();
        issrServersCache.clear();
        wgServersCache.clear();
    }

    public static List getOvServers(Context context) {
        // While a reward is active, a snapshot of the list is served instead of the live one
        if (isRewardActive(context)) {
            // The snapshot is recopied when it is null or empty, or when it has fewer than 5
            // entries while the live list has more than 5. For example, 3 cached against 12 live
            // is replaced by a copy of the 12, but 4 cached against 5 live is kept.
            if (ovServersCache == null || ovServersCache.isEmpty() || (ovServersCache.size() < 5 && ovServers != null && ovServers.size() > 5)) {
                ovServersCache = new ArrayList<>(ovServers);
            }
            return ovServersCache;
        } else {
            return ovServers;
        }
    }

    public static List getServersByType(Context context, String type) {
        // A null or unknown type falls through and gets a new empty list, never null.
        List servers = new ArrayList<>();

        if (TextUtils.equals(type, "ipsec")) {
            return getIpsecServers(context);
        } else if (TextUtils.equals(type, "ssr")) {
            // ssr and issr share getSsrServers, and the boolean tells them apart.
            return getSsrServers(context, false);
        } else if (TextUtils.equals(type, "issr")) {
            return getSsrServers(context, true);
        } else if (TextUtils.equals(type, "ov")) {
            return getOvServers(context);
        } else if (TextUtils.equals(type, "wg")) {
            return getWgServers(context);
        }

        return servers;
    }

    /**
     * Follows the same snapshot rule as getOvServers, for the ipsec lists.
     */
    public static List getIpsecServers(Context context) {
        if (isRewardActive(context)) {
            if (ipsecServersCache == null || ipsecServersCache.isEmpty() || (ipsecServersCache.size() < 5 && ipsecServers != null && ipsecServers.size() > 5)) {
                ipsecServersCache = new ArrayList<>(ipsecServers);
            }
            return ipsecServersCache;
        } else {
            return ipsecServers;
        }
    }

    /**
     * isIssr selects the issr pair of lists instead of the ssr pair. Both branches follow the
     * snapshot rule of getOvServers.
     */
    public static List getSsrServers(Context context, boolean isIssr) {
        if (isIssr) {
            if (isRewardActive(context)) {
                if (issrServersCache == null || issrServersCache.isEmpty() || (issrServersCache.size() < 5 && issrServers != null && issrServers.size() > 5)) {
                    issrServersCache = new ArrayList<>(issrServers);
                }
                return issrServersCache;
            } else {
                return issrServers;
            }
        } else {
            if (isRewardActive(context)) {
                if (ssrServersCache == null || ssrServersCache.isEmpty() || (ssrServersCache.size() < 5 && ssrServers != null && ssrServers.size() > 5)) {
                    ssrServersCache = new ArrayList<>(ssrServers);
                }
                return ssrServersCache;
            } else {
                return ssrServers;
            }
        }
    }

    /**
     * Follows the same snapshot rule as getOvServers, for the wg lists.
     */
    public static List getWgServers(Context context) {
        if (isRewardActive(context)) {
            if (wgServersCache == null || wgServersCache.isEmpty() || (wgServersCache.size() < 5 && wgServers != null && wgServers.size() > 5)) {
                wgServersCache = new ArrayList<>(wgServers);
            }
            return wgServersCache;
        } else {
            return wgServers;
        }
    }

    public static boolean isSubscribed() {
        return isPaidSubscriber();
    }

    /**
     * The context parameter is never read; settings come from appContext. The result is true only
     * for a VIP who is not a paid subscriber, with a stored start and duration and time still
     * left. For example, a 7,200,000 ms reward started 7,000,000 ms ago has 200,000 ms left.
     */
    public static boolean isRewardActive(Context context) {
        long rewardedTimeMillis = VpnSettings.getRewardedTimeMillis(appContext);
        long rewardedTimestamp = VpnSettings.getRewardedTimestamp(appContext);
        return isVipActive() && !isPaidSubscriber()
                && rewardedTimeMillis > 0 && rewardedTimestamp > 0
                && rewardedTimeMillis - (System.currentTimeMillis() - rewardedTimestamp) > 0;
    }

    public static boolean isPaidSubscriber() {
        if (userInfo == null || userInfo.getVipInfo() == null) {
            return false;
        }

        String type = userInfo.getVipInfo().type;
        // Any stored reward start or duration makes the result false, so a user with reward
        // settings never counts as paid. Otherwise the VIP type must be sub or consume.
        if (!isVipActive() || userInfo.getVipInfo() == null || VpnSettings.getRewardedTimeMillis(appContext) != 0 || VpnSettings.getRewardedTimestamp(appContext) != 0) {
            return false;
        }

        return "sub".equals(type) || "consume".equals(type);
    }

    public static boolean hasServers(Context context) {
        // Looks up the list for the protocol VpnAgent reports as current, so during a reward it
        // checks the snapshot rather than the live list.
        List servers = getServersByType(context, VpnAgent.getInstance(context).getCurrentProtocol());
        return servers != null && servers.size() > 0;
    }

    public static boolean isVipActive() {
        return vip && userInfo != null;
    }

    /**
     * Nothing happens if user.dat is absent. Read and parse errors are caught and printed rather
     * than thrown.
     */
    public static void loadUserInfo(Context context) {
        String filePath = VpnHelper.getFilePath(context, "user.dat");
        File userFile = new File(filePath);
        if (userFile.exists()) {
            try {
                String content = EncryptedFileUtils.readPlainFileToString(filePath, "UTF-8");
                UserInfo userInfo = JsonUtil.fromJson(content, UserInfo.class);
                if (userInfo != null) {
                    vip = userInfo.isVip();
                    long rewardedTimeMillis = VpnSettings.getRewardedTimeMillis(context);
                    long rewardedTimestamp = VpnSettings.getRewardedTimestamp(context);
                    // Elapsed time must exceed the duration to expire the reward. Started
                    // 10,000,000 ms ago with a 3,600,000 ms duration expires it, but elapsed time
                    // exactly equal to the duration does not.
                    if (vip && rewardedTimeMillis > 0 && rewardedTimestamp > 0) {
                        if (System.currentTimeMillis() - rewardedTimestamp > rewardedTimeMillis) {
                            vip = false;

                            // Zeroing these times and the expire time, then clearing reward state,
                            // records the downgrade. saveUserInfo gets fromServer false, so it
                            // only rewrites the file; the broadcast below still follows.
                            VpnSettings.setUpdateUserInfoTime(context, 0);
                            VpnSettings.setKeyPingServerTime(context, 0);

                            VipInfo vipInfo = userInfo.getVipInfo();
                            if (vipInfo != null) {
                                vipInfo.setExpireTime(0);
                            }

                            VpnSettings.clearRewardState(context);
                            VpnSettings.setShowRewardExpired(context, true);
                            saveUserInfo(context, userInfo, false);
                            Logger.info("VpnData", "STAT_AD_REWARD_COMPLETE");
                        }
                    }
                    // Assigned once vip is settled. The broadcast is then sent for every parsed
                    // user, expired or not.
                    VpnUserState.userInfo = userInfo;
                    Intent intent = new Intent(VpnActionKeys.getActivateAction(context));
                    intent.putExtra("step", STEP.STEP_REFRESH_USER_INFO);
                    context.sendBroadcast(intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void applyAdReward(VipInfo vip) {
        // Only grants without an order id are considered.
        if (vip != null && TextUtils.isEmpty(vip.getOrderId())) {
            String type = vip.type;
            // Only ad_video or bonus grants are stored, and only when no reward start or duration
            // exists yet, so an existing reward is never overwritten.
            if (("ad_video".equals(type) || "bonus".equals(type)) && VpnSettings.getRewardedTimeMillis(appContext) == 0 && VpnSettings.getRewardedTimestamp(appContext) == 0) {
                long startTime = vip.getStartTime();
                long endTime = vip.getExpireTime();
                if (startTime > 0 && endTime > 0) {
                    // The duration is expire minus start. For example, start 1,000,000 and expire
                    // 4,600,000 store a 3,600,000 duration beginning at 1,000,000; a zero or
                    // negative result stores nothing.
                    long durationMillis = endTime - startTime;
                    if (durationMillis > 0) {
                        VpnSettings.setRewardedTimestamp(appContext, startTime);
                        VpnSettings.setRewardedTimeMillis(appContext, durationMillis);
                    }
                }
            }
        }
    }

    public static void clearSpecialTags() {
        if (specialTags != null) {
            specialTags.clear();
        }
    }

    /**
     * A null user is ignored.
     */
    public static void saveUserInfo(Context context, UserInfo user, boolean fromServer) {
        if (user != null) {
            String filePath = VpnHelper.getFilePath(context, "user.dat");
            try {
                long rewardedTimeMillis = VpnSettings.getRewardedTimeMillis(context);
                long rewardedTimestamp = VpnSettings.getRewardedTimestamp(context);
                long realRemainingTime = rewardedTimeMillis - (System.currentTimeMillis() - rewardedTimestamp);

                // Unexpired reward time also makes the user VIP. For example, a 3,600,000 ms
                // reward started 600,000 ms ago leaves 3,000,000, so vip is true even when
                // user.isVip() is false.
                boolean isNewVip = user.isVip() || realRemainingTime > 0;

                // Only a change in the flag reports is_vip and refetches remote config, so
                // repeated saves with the same status do neither.
                boolean isVipChanged = VpnUserState.vip != isNewVip;
                VpnUserState.vip = isNewVip;
                if (isVipChanged) {
                    UserPropertyUtil.reportProperty(appContext, "is_vip", VpnUserState.vip ? "1" : "0");
                    RemoteConfigManager.getInstance().reFetchConfig(context);
                }
                // The user is written as JSON with Gson, the same form loadUserInfo parses back
                // with JsonUtil.
                String json = new Gson().toJson(user);
                EncryptedFileUtils.writePlainString(filePath, json, "UTF-8");
                // Only server-sourced saves adjust settings and broadcast. A non-VIP resets
                // free-user properties, a paid subscriber syncs all properties on the
                // PriorityExecutor, and a reward VIP syncs its remaining time.
                if (fromServer) {
                    if (!VpnUserState.vip) {
                        VpnSettings.resetFreeUserProperties(context);
                    } else {
                        if (isPaidSubscriber()) {
                            PriorityExecutor.getInstance().execute(() -> VpnSettings.syncAllProperties(context));
                        } else {
                            Logger.verbose("TAG-VPNMMKV", "Leave out <> not sub VIP, but check rewarded duration=" + realRemainingTime);
                            VpnSettings.syncRewardedRemainHours(context, realRemainingTime);
                        }
                    }
                    Intent intent = new Intent(VpnActionKeys.getActivateAction(context));
                    intent.putExtra("step", STEP.STEP_REFRESH_USER_INFO);
                    context.sendBroadcast(intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
