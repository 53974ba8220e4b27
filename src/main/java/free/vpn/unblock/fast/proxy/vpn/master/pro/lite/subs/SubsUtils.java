/*
 * Static helpers that connect the app's user and attribution state to the online subscription
 * config. initPaymentSdk registers a callback that answers questions about the user, such as the
 * stage from getUserStage and the VIP level from getActiveVipInfo, and registers PayDialogHelper
 * as the web-payment UI. isMainPage tells which page names count as main pages.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs;

import android.content.Context;
import android.text.TextUtils;

import app.common.AdShowPrefs;
import app.userprop.UserPropertyUtil;
import app.vpn.VpnUserState;

import account.VipInfo;

import app.util.DeviceInfo;

import config.OnlineConfigHelper;
import config.SubsCallback;
import config.SubsCallbackHelper;

public abstract class SubsUtils {
    // 0 once the first launch is older than the threshold, 2 for a level above 24, else 1
    public static int getUserStage(Context ctx) {
        if (VpnUserState.userInfo == null) {
            return 1;
        }

        // The age test comes first, so a user whose first launch is past the threshold gets 0 even
        // with more than 24 activated hours. A recent install with 30 activated hours gets 2, and
        // one with 10 gets 1; a missing userInfo gives 1 before any time is read.
        long currentTime = System.currentTimeMillis();
        long appInstallTime = AdShowPrefs.getFirstLaunchTime(ctx);
        if (currentTime - appInstallTime > 96400000L) {
            return 0;
        }

        if (VpnUserState.userInfo.activatedHours > 24) {
            return 2;
        }

        return 1;
    }

    public static void initPaymentSdk(Context context) {
        OnlineConfigHelper.init(context, Boolean.FALSE, false, new SubsCallback() {
            @Override
            public boolean isExcluded(int accountId) {
                return false;
            }

            @Override
            public boolean isTestMode() {
                return false;
            }

            @Override
            public String getChannel(Context ctx) {
                return SubsCallbackHelper.getChannel(this, ctx);
            }

            @Override
            public int getMode() {
                return SubsCallbackHelper.getMode(this);
            }

            @Override
            public boolean isOrganic(Context context) {
                String afStatus = UserPropertyUtil.getProperty(context, "af_status");
                // A missing or empty af_status counts as organic, as does "Organic" in any letter
                // case.
                return TextUtils.isEmpty(afStatus) || "Organic".equalsIgnoreCase(afStatus);
            }

            @Override
            public String getCampaign(Context context) {
                return UserPropertyUtil.getProperty(context, "campaign");
            }

            @Override
            public String getMediaSource(Context context) {
                return UserPropertyUtil.getProperty(context, "media_source");
            }

            @Override
            public int getUserType(Context ctx) {
                return SubsUtils.getUserStage(ctx);
            }

            @Override
            public int getVipLevel() {
                VipInfo vipInfo = getActiveVipInfo();
                // 0 means no active VIP; isCancelled and needUpgrade build on the same lookup.
                return vipInfo == null ? 0 : vipInfo.getVipLevel();
            }

            @Override
            public String getCountryCode(Context ctx) {
                return DeviceInfo.getRegion(ctx);
            }

            @Override
            public boolean isCancelled() {
                VipInfo vipInfo = getActiveVipInfo();
                return vipInfo != null && !vipInfo.isAutoRenew();
            }

            @Override
            public boolean needUpgrade(int level) {
                int vipLevel = getVipLevel();
                // Non-VIP users (level 0) never need an upgrade; level 1 checked against 2 gives
                // true, and level 2 against 2 gives false.
                return vipLevel > 0 && vipLevel < level;
            }
        });

        // The constructor reference acts as a factory, so each call to the provider yields a new
        // PayDialogHelper.
        OnlineConfigHelper.setWebPayUiProvider(PayDialogHelper::new);
    }

    // The VIP info of an active VIP user, else null.
    private static VipInfo getActiveVipInfo() {
        // Both checks are needed: an inactive VIP gives null even when userInfo exists, and a
        // missing userInfo gives null even when the VIP flag is set.
        if (!VpnUserState.isVipActive() || VpnUserState.userInfo == null) {
            return null;
        }
        return VpnUserState.userInfo.getVipInfo();
    }

    public static boolean isMainPage(String pageName) {
        // Calling equals on the constant makes a null page name give false rather than throw.
        boolean result = "menu".equals(pageName) || "home".equals(pageName) || "server_list".equals(pageName);
        return result;
    }
}
