/*
 * App-wide helpers that mostly read package, telephony and locale data or stored prefs: install
 * age in days, country and version lookups, device info JSON, flag drawables, region and ban
 * checks, the splash-ad rule, a styled premium text, and opening another app or its store page.
 * Install age rests on a first-launch time that daysInstalled writes to AdShowPrefs the first time
 * it finds none; shouldShowSplashAd and AppLifecycleCallbacks both depend on it. Store links try
 * the channel's own store first, then a market URI, then a web page.
 */
package app.common;

import app.network.NetworkTypeMonitor;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;
import app.userprop.UserPropertyUtil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.mellevel.lib.net.ApiStatus;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils {

    /**
     * 清理废弃的 User Properties
     */
    public static void clearDeprecatedUserProperties(Context context) {
        // Runs the removal at most once per marker version: after markClearTagVersion stores "v1",
        // later calls only log.
        if (AdShowPrefs.needsClearTagUpgrade(context)) {
            Logger.info("TAG-user_property", "Clear deprecated User Properties");
            UserPropertyUtil.removeProperties(context,
                    "imsi",
                    "order_source",
                    "order_status",
                    "os_sdk_int",
                    "product_category",
                    "remain_hours");
            AdShowPrefs.markClearTagVersion(context);
        } else {
            Logger.error("TAG-user_property", "No deprecated User Property need to clear.");
        }
    }

    /**
     * 获取安装天数
     */
    public static int daysInstalled(Context context) {
        long firstLaunchStamp = AdShowPrefs.getFirstLaunchTime(context);

        // 首次记录：升级安装使用 firstInstallTime，新安装使用当前时间
        if (firstLaunchStamp == 0L) {
            Logger.info("TAG_dayInstalled", "New version launched, deal first launch time");
            try {
                String pkgName = context.getPackageName();
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(pkgName, 0);

                // An updated package dates its age from the original install time; a fresh install
                // starts counting from now.
                if (info.firstInstallTime != info.lastUpdateTime) {// 是升级安装
                    AdShowPrefs.setFirstLaunchTime(context, info.firstInstallTime);
                    firstLaunchStamp = info.firstInstallTime;
                    Logger.info("TAG_dayInstalled", "A updated version, use APK install time as first launch time=" + firstLaunchStamp);
                } else { // 新安装
                    firstLaunchStamp = System.currentTimeMillis();
                    AdShowPrefs.setFirstLaunchTime(context, firstLaunchStamp);
                    Logger.info("TAG_dayInstalled", "A new installed version, set first launch time=" + firstLaunchStamp);
                }

                AdShowPrefs.setFirstLaunchTime(context, firstLaunchStamp);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, nothing is stored and firstLaunchStamp stays 0, so
                // the age below reports 1 day and the lookup is tried again on the next call.
                e.printStackTrace();
            }
        } else {
            Logger.info("TAG_dayInstalled", "Old version, SKIP first launch time deal");
        }

        int days = 1;
        if (firstLaunchStamp > 0) {
            // Day 1 is the first 24 hours; for example, a first launch 36 hours ago gives 1 +
            // 129600000 / 86400000 = 2. Any age above 180 days is reported as 1000.
            days += (int) ((System.currentTimeMillis() - firstLaunchStamp) / (1000 * 60 * 60 * 24));
            if (days > 180) {
                days = 1000;
            }
        }

        return days;
    }

    public static Drawable getFlagDrawable(Context context, String country) {
        try {
            // Builds a resource name such as "flag_us" from "US". getIdentifier gives 0 for an
            // unknown name, getDrawable then throws, and the catch returns the unknown-flag
            // drawable; it does the same for a null country.
            int id = context.getResources().getIdentifier(String.format("flag_%s", country.toLowerCase(Locale.US)), "drawable", context.getApplicationInfo().packageName);
            return ContextCompat.getDrawable(context, id);
        } catch (Exception exception) {
            return ContextCompat.getDrawable(context, R.drawable.flag_unknown);
        }
    }

    /**
     * 尝试打开对方的APP，如果没安装，就打开对应的产品下载页面
     */
    public static void launchApp(Context context) {
        String prodPkgName = context.getString(R.string.app_launch_master_pkg_name);
        PackageManager pm = context.getPackageManager();
        // Null when the package is not installed or has no launcher activity; in that case its
        // store page opens with this feature's utm source.
        Intent intent = pm.getLaunchIntentForPackage(prodPkgName);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            openStoreUrl(context, prodPkgName, context.getString(R.string.utm_source_app_launch));
        }
    }

    /**
     * 创建设备、环境信息
     */
    public static JSONObject buildDeviceInfo(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        json.put("app_name", "ProLite");
        if (tm != null) {
            String operatorName = tm.getNetworkOperatorName();
            // Keeps the key present with an empty value when the operator name is missing; without
            // a TelephonyManager the key is left out.
            if (operatorName == null) {
                operatorName = "";
            }
            json.put("operator_name", operatorName);
        }
        json.put("country", AppUtils.getCountry2(context));
        json.put("app_version", AppUtils.getVersionName(context));

        NetworkTypeMonitor monitor = NetworkTypeMonitor.getInstance(context);
        String network = monitor.resolveNetworkType(context);
        json.put("network", network);
        json.put("dev_model", Build.MANUFACTURER + " " + Build.MODEL);
        json.put("sys_version", "Android " + Build.VERSION.RELEASE);
        json.put("sys_lang", Locale.getDefault().toString());
        // Strips a fixed package prefix so that only the distinct tail is sent.
        json.put("pkg_name", context.getPackageName().replace("free.vpn.unblock.fast.", ""));
        return json;
    }

    /**
     * 获取国家两位码
     */
    public static String getCountry2(Context context) {
        String country;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The SIM network's country wins; otherwise the first user locale's country is used,
            // or "??" when even that is empty, and every result is upper-cased.
            country = tm.getNetworkCountryIso();
            if (!TextUtils.isEmpty(country)) {
                return country.toUpperCase(Locale.US);
            }
        }

        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                LocaleList.getDefault().get(0) : Locale.getDefault();
        country = locale.getCountry();

        if (TextUtils.isEmpty(country)) {
            country = "??";
        }
        return country.toUpperCase(Locale.US);
    }

    public static int getVersionCode(Context context) {
        // Returns 1 if the package lookup fails.
        int versionCode = 1;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return versionCode;
    }

    private static String getVersionName(Context context) {
        // Returns "1.0" if the package lookup fails.
        String versionName = "1.0";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return versionName;
    }

    /**
     * 报告一个APP是否安装
     *
     * @param context     Context
     * @param packageName APP PackageName
     * @return 是否安装
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            PackageManager manager = context.getPackageManager();
            // getApplicationInfo throws when the package is absent; that and any other throwable
            // give false.
            if (manager.getApplicationInfo(packageName, 0) != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * 当前地区是否不在屏蔽列表中；VIP 用户返回 false
     */
    public static boolean isRegionAllowed(Context context) {
        if (VpnUserState.isVipActive()) {
            return false;
        }
        // String.contains checks the region against the comma-separated list as a substring; a
        // listed code makes the region forbidden.
        boolean forbidden = "IR,TD,SD,GN,IQ,LY,SO,AF,CU,ET,SY,MN,ET,UG,DZ,EG,YE,PK,MM,NP,IN,ID".contains(DeviceInfo.getRegion(context));
        return !forbidden;
    }

    public static boolean shouldShowSplashAd(Context context) {
        // Allowed only while no pause has been recorded in this process, and never for VIP users.
        if (VpnUserState.isVipActive() || !AppLifecycleCallbacks.getInstance().isPauseTimeUnset()) {
            return false;
        }

        int installedDays = daysInstalled(context);
        if ((installedDays == 2 || installedDays == 3 || installedDays == 7)) {
            // Counts whole days since the epoch in UTC, so the once-a-day limit rolls over at UTC
            // midnight rather than local midnight.
            long day = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
            if (AdShowPrefs.getLong(context, "last_splash_day") == day) {
                return false;
            }
            boolean allowed = !"IR,TD,SD,GN,IQ,LY,SO,AF,CU,ET,SY,MN,ET,UG,DZ,EG,YE,PK,MM,NP,IN,ID".contains(DeviceInfo.getRegion(context));
            // The day is stored only when the ad is allowed, so a blocked region is checked again
            // on each later call that day.
            if (allowed) {
                AdShowPrefs.putLong(context, "last_splash_day", day);
            }
            return allowed;
        }
        return false;
    }

    /**
     * 用户是否被封禁
     */
    public static boolean isUserBanned(Context context) {
        // && binds tighter than ||, so a free user is checked against the free ban status and a
        // VIP user against the VIP ban status.
        return !VpnUserState.isVipActive() && VpnSettings.getFreeBannedStatus(context) == ApiStatus.BANNED
                || VpnUserState.isVipActive() && VpnSettings.getVipBannedStatus(context) == ApiStatus.BANNED;
    }

    public static void setDiscountText(Context context, TextView textView) {
        String text = context.getString(R.string.vpn_forever_premium);
        String discount = context.getString(R.string.vpn_forever_premium_highlight);
        int highlightPos = text.indexOf(discount);
        if (highlightPos >= 0) {
            SpannableString spannableString = new SpannableString(text);
            // Shrinks just the highlighted substring to 60% of the text size; if the string does
            // not contain it, the text is shown unstyled.
            spannableString.setSpan(new RelativeSizeSpan(0.6f), highlightPos, highlightPos + discount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        } else {
            textView.setText(text);
        }
    }

    /**
     * 无渠道号的跳转 Google Play
     *
     * @param context Context
     * @param pkgName App包名
     */
    public static void openStore(Context context, String pkgName) {
        openStoreUrl(context, pkgName, "");
    }

    private static void openStoreUrl(Context context, String pkgName, String utmSource) {
        String channel = DeviceInfo.getChannel(context);
        // 三星应用商店
        if ("samsung".equalsIgnoreCase(channel)) {
            try {
                Uri uri = Uri.parse("https://apps.samsung.com/appquery/appDetail.as?appId=" + pkgName);
                Intent samsungIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Pins the intent to the vendor's store app; if starting it throws, the code falls
                // through to the generic market link.
                samsungIntent.setPackage("com.sec.android.app.samsungapps");
                samsungIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(samsungIntent);
                return;
            } catch (Exception e) {
                // ignore
            }
        }
        String targetUrl = "market://details?id=" + pkgName;
        try {
            if (!TextUtils.isEmpty(utmSource)) {
                targetUrl += "&referrer=utm_source=" + utmSource;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            if (isAppInstalled(context, "com.android.vending")) {
                // Routes to the Play Store app when it is installed; otherwise any app that
                // handles market links may open the link.
                intent.setPackage("com.android.vending");
            }
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                if (!TextUtils.isEmpty(utmSource)) {
                    // The link switches to the web page only when there is a utm source; otherwise
                    // the same market URI is tried again without the package restriction.
                    targetUrl = "https://play.google.com/store/apps/details?id=" + pkgName + "&referrer=utm_source=" + utmSource;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
