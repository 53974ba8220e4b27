package config;

import android.content.Context;

import app.webpay.WebPayUi;

import co.mellevel.lib.vip.bean.SceneBean;

import guide.FunctionProvider;

import purchase.CdtManager;
import purchase.PurchaseConfig;
import purchase.PurchaseConfig2;

import java.util.function.Supplier;

/**
 * Entry point of the paywall configuration for the app: set up once with the user callback, then
 * asked which scene plan to show.
 */
public abstract class OnlineConfigHelper {

    /**
     * multiVipLevel turns on the tiered guides (standard, plus, gold, platinum); isProvider makes the
     * remote "purchase_guide_enable" value decide whether remote guides are used at all.
     */
    public static void init(Context context, Boolean multiVipLevel, boolean isProvider, SubsCallback callback) {
        if (Boolean.TRUE.equals(multiVipLevel)) {
            PurchaseConfig2.getInstance().setMultiVipLevel();
        }
        PurchaseConfig.initGuideEnabled(isProvider);
        PurchaseConfig2.getInstance().setUserCondition(callback);
        CdtManager.getInstance().loadTemplates(context);
        PurchaseConfig2.getInstance().checkGuideConfigAuto(context);
    }

    public static boolean isSceneAvailable(Context context, String scene) {
        return PurchaseConfig2.getInstance().isShowSubsGuideView(context, scene);
    }

    public static SceneBean getSceneBean(Context context, String scene) {
        return PurchaseConfig2.getInstance().getSceneConfig(context, scene);
    }

    public static SceneBean getFixSceneBean(Context context, String scene) {
        return PurchaseConfig2.getInstance().getFixSceneConfig(context, scene);
    }

    public static void refreshSceneConfig(Context context, String scene) {
        PurchaseConfig2.getInstance().checkGuideConfigAuto(context);
    }

    public static boolean isUsingOnlineConfig() {
        return PurchaseConfig.isUsingRemoteConfig();
    }

    public static void setWebPayUiProvider(Supplier<WebPayUi> provider) {
        FunctionProvider.setWebPayUiProvider(provider);
    }
}
