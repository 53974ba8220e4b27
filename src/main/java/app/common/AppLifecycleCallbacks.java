/*
 * Tracks the activity lifecycle across the whole app to detect moves to the foreground and
 * background, counting started activities and reporting to AppStateHandler when that count crosses
 * zero. It also records the last pause time, which gates those reports and decides whether a
 * return-ad interval has passed. It raises a flag while an ad activity exists. The single instance
 * from getInstance must be registered with the Application so that the counter sees every
 * activity.
 */
package app.common;

import app.ads.returnad.ReturnAdControl;
import app.state.AppStateHandler;
import app.util.Logger;
import app.util2.AdjustUtil;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import co.mellevel.lib.ad.AdConfigManager;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.GodActivity;

/**
 * App 生命周期监听；
 * 用于监听 App 进入/离开 前台的时机
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static AppLifecycleCallbacks sInstance;
    public static boolean sAdShowing;
    /**
     * Number of activities started but not yet stopped; 0 means no activity is visible.
     */
    private int numStarted = 0;
    /**
     * 记录最近一次 onPause 的时间
     */
    private long pausedAt = 0L;

    private AppLifecycleCallbacks() {
    }

    public static AppLifecycleCallbacks getInstance() {
        if (sInstance == null) {
            synchronized (AppLifecycleCallbacks.class) {
                if (sInstance == null)
                    sInstance = new AppLifecycleCallbacks();
            }
        }
        return sInstance;
    }

    /**
     * 判断是否满足可能的返回广告间隔条件
     */
    public boolean isSessionExpired() {
        // Stays false until some pause has been recorded; with a 30-minute interval, for example,
        // a pause 31 minutes ago makes this true.
        return pausedAt > 0L && (System.currentTimeMillis() - pausedAt > ReturnAdControl.getReturnAdInterval());
    }

    public boolean hasStartedActivities() {
        return numStarted > 0;
    }

    /**
     * 是否尚未记录过 onPause 时间
     */
    public boolean isPauseTimeUnset() {
        return pausedAt == 0L;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.info("AppLifeCycleAgent", activity.getComponentName().getShortClassName() + " : onActivityCreated");
        if (AdConfigManager.isAdActivity(activity)) {
            sAdShowing = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When no activity is running and the install is on its second day, the retention event
        // fires; this happens on every such return to the foreground that day, not just once.
        if (numStarted == 0 && AppUtils.daysInstalled(activity) == 2) {
            AdjustUtil.trackEvent(activity, activity.getString(R.string.adjust_second_day_retention_token));
        }
        // Checked before the increment, so only the first started activity reports. The very first
        // start in a process has no pause time yet and so reports nothing, and nothing is reported
        // before privacy consent.
        if (!hasStartedActivities() && !isPauseTimeUnset() && AdShowPrefs.getBoolean(activity, "agree_privacy")) {
            //App进入前台
            AppStateHandler.getInstance().onAppStateChanged(activity, "back_to_foreground");
        }
        numStarted++;
        Logger.warn("AppLifeCycleAgent", activity.getComponentName().getShortClassName() + " : " + "onActivityStarted  numStarted=" + numStarted);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.info("AppLifeCycleAgent", activity.getComponentName().getShortClassName() + " : onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.info("AppLifeCycleAgent", activity.getComponentName().getShortClassName() + " : onActivityPaused");
        // Pauses of GodActivity are ignored, so they neither start the return-ad interval nor
        // count as a recorded pause.
        if (activity instanceof GodActivity) {
            return;
        }
        pausedAt = System.currentTimeMillis();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        //此处统计的所有Activity的状态
        numStarted--;
        Logger.warn("AppLifeCycleAgent", activity.getComponentName().getShortClassName() + " : " + "onActivityStopped  numStarted=" + numStarted);
        // The decrement comes first, so the report fires when the last started activity stops.
        if (!hasStartedActivities() && !isPauseTimeUnset() && AdShowPrefs.getBoolean(activity, "agree_privacy")) {
            //App退到后台
            AppStateHandler.getInstance().onAppStateChanged(activity, "go_to_background");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.info("AppLifeCycleAgent", activity.getComponentName().getShortClassName() + " : " + "onActivityDestroyed");
        if (AdConfigManager.isAdActivity(activity)) {
            sAdShowing = false;
        }
    }
}
