/*
 * Chooses the purchase-guide scene setup for the current user from JSON guide configs, and decides
 * per scene whether a guide may be shown. checkGuideConfig picks a tier config by VIP level and
 * passes it to updateGuideConfig. updateGuideConfig matches the user against the config's
 * "condition" entries, takes the plan the match names, and fills sceneConfigs with one linked
 * SceneBean chain per scene. isShowSubsGuideViewQuery and getSceneConfig walk those chains against
 * show and try counters kept in KeyValueStore, and an active cdt scene takes priority over both. A
 * bean approved by isShowSubsGuideView is parked in tempSceneConfigs and handed out once by the
 * next getSceneConfig, and setUserCondition must be called before any check does work.
 */
package purchase;

import app.userprop.UserPropertyUtil;
import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.Logger;
import app.vpn.VpnSettings;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.net.ApiStatus;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.bean.ConditionBean;
import co.mellevel.lib.vip.bean.SceneBean;

import config.OnlineConfigHelper;
import config.SubsCallback;

import storage.KeyValueStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseConfig2 {
    /**
     * Single shared instance, created lazily by getInstance; volatile so the double-checked
     * creation publishes a fully built object.
     */
    private volatile static PurchaseConfig2 instance;
    /**
     * Supplies every user fact used for matching; while it is null, checkGuideConfig returns at
     * once and updateGuideConfig only handles the empty-config reset.
     */
    private SubsCallback userCondition;
    /**
     * Maps a scene name to the head of a SceneBean chain linked through next, in the order the
     * entries appear in the plan's array for that scene.
     */
    private HashMap sceneConfigs;
    /**
     * Beans approved by isShowSubsGuideViewQuery and waiting for getSceneConfig; each entry is
     * removed when it is read.
     */
    private HashMap tempSceneConfigs;
    /**
     * Only setMultiVipLevel sets this; once true, checkGuideConfig picks among the
     * Standard/Plus/Gold/Platinum configs instead of the single guide config.
     */
    private boolean multiVipLevel = false;// 多tier功能
    /**
     * Held while updateGuideConfig replaces the current fields and sceneConfigs, and while
     * getFixSceneConfig searches the chains.
     */
    private final Object lock = new Object();
    /**
     * User facts as they were when currentGuideConfig was accepted; the same text with the same
     * snapshot is skipped.
     */
    private String conditionSnapshot;
    /**
     * JSON text of the last accepted config; null or empty makes checkGuideConfig fall back to the
     * local configs.
     */
    private volatile String currentGuideConfig;
    // 参数：当前配置是否为取消配置
    private boolean currentCancelled = false;
    // 参数：当前配置的type等级
    // Standard: 5, Plus: 10, Gold: 20, Platinum: 30
    private int currentLevel = 0;
    // 配置中的max_bind_count
    private int maxBindCount = 0;

    private PurchaseConfig2() {
    }

    /**
     * Clears the two maps in place (the map objects stay) and the accepted-config fields;
     * userCondition and multiVipLevel keep their values.
     */
    private void resetState() {
        if (sceneConfigs != null) {
            sceneConfigs.clear();
        }
        if (tempSceneConfigs != null) {
            tempSceneConfigs.clear();
        }
        currentCancelled = false;
        currentLevel = 0;
        maxBindCount = 0;
        conditionSnapshot = null;
        currentGuideConfig = null;
    }

    /**
     * 1 when HMS services are present, else 0; resetOnChannelChange compares this with the stored
     * channel.
     */
    private int getPurchaseChannel(Context context) {
        return DeviceInfo.isHmsService(context) ? 1 : 0;
    }
    public static PurchaseConfig2 getInstance() {
        if (instance == null) {
            synchronized (PurchaseConfig2.class) {
                if (instance == null) {
                    instance = new PurchaseConfig2();
                }
            }
        }
        return instance;
    }

    /**
     * Joins user type, VIP level, organic flag, media source, country, cancelled flag and
     * needUpgrade(newLevel) with "_". Campaign is not part of it, so a campaign change alone does
     * not force a rematch of the same config text. Returns "" when there is no user condition.
     */
    private String buildConditionSnapshot(Context context, int newLevel) {
        if (userCondition == null) return "";
        return userCondition.getUserType(context)+"_"+userCondition.getVipLevel()+"_"+userCondition.isOrganic(context)+"_"+userCondition.getMediaSource(context)+"_"+userCondition.getCountryCode(context)
                +"_"+userCondition.isCancelled() + "_"+userCondition.needUpgrade(newLevel);
    }

    /**
     * Parses the config, finds the first condition the user meets, takes that condition's plan and
     * rebuilds sceneConfigs from it. Every early return before the locked block keeps the
     * previously accepted state. Any exception is logged and reported, and the state is left as it
     * was when the exception occurred.
     */
    private void updateGuideConfig(Context context, String newConfig) {
        Logger.debug("PurchaseConfig","updateCurrentGuideConfig: invoke");
        // An empty config wipes all accepted state, so currentGuideConfig becomes null and
        // checkGuideConfig will then try the local configs.
        if (TextUtils.isEmpty(newConfig)) {
            // 配置为空时清空配置字段
            Logger.warn("PurchaseConfig","updateCurrentGuideConfig: newConfig is empty");
            resetState();
            return;
        }
        if (userCondition == null) {
            Logger.error("PurchaseConfig","updateCurrentGuideConfig: userCondition == null");
            return;
        }
        Logger.info("PurchaseConfig","userCondition.organic: " + userCondition.isOrganic(context));
        Logger.info("PurchaseConfig","userCondition.campaign: " + userCondition.getCampaign(context));
        Logger.info("PurchaseConfig","userCondition.mediaSource: " + userCondition.getMediaSource(context));
        Logger.info("PurchaseConfig","userCondition.userType: " + userCondition.getUserType(context));
        try {
            JSONObject config = new JSONObject(newConfig);
            // Tier of the config, 0 when "level" is absent; it feeds needUpgrade, the snapshot and
            // currentLevel.
            int newLevel = config.optInt("level",0);
            String newConditionSnapshot = buildConditionSnapshot(context, newLevel);
            Logger.info("PurchaseConfig","updateCurrentGuideConfig conditionSnapshot: " + newConditionSnapshot);
            // Work is skipped only when both the text and the user snapshot are unchanged; the
            // same text with changed user facts is matched again.
            if (newConfig.equals(currentGuideConfig)) {
                Logger.info("PurchaseConfig","updateCurrentGuideConfig: newConfig equals currentGuideConfig");
                if (newConditionSnapshot.equals(conditionSnapshot)) {
                    Logger.warn("PurchaseConfig","updateCurrentGuideConfig: conditionSnapshot equals");
                    return;
                }
            }
            JSONArray conditionArray = config.optJSONArray("condition");
            JSONObject planArray = config.optJSONObject("plan");
            // A missing or empty condition list, or a missing plan object, returns without
            // touching the current state.
            if (conditionArray == null || conditionArray.length() == 0) {
                Logger.info("PurchaseConfig","updateCurrentGuideConfig: conditionArray is null");
                return;
            }
            if (planArray == null) {
                Logger.info("PurchaseConfig","updateCurrentGuideConfig: plan is null");
                return;
            }
            ConditionBean targetConditionBean = null;
            boolean isNeedUpdateConfig = false;
            // Conditions are tried in array order and the first match wins. Each string filter
            // matches when it is empty, or when the user's value is non-empty and is a substring
            // of it, so countryCodes "US,GB" matches "US". A non-empty filter always rejects a
            // user whose value is empty. organic and upgrade must be equal to the user's flags,
            // and cancelled is compared only for non-upgrade conditions.
            for(int i = 0; i < conditionArray.length(); i++){
                String conditionString = conditionArray.optString(i);
                ConditionBean conditionBean = (ConditionBean) JsonUtil.fromJson(conditionString, ConditionBean.class);
                // user状态判断
                // userStatus为空时默认放行
                if (conditionBean != null && (TextUtils.isEmpty(conditionBean.userStatus) || conditionBean.userStatus.contains(String.valueOf(userCondition.getUserType(context)))) &&
                        // organic 渠道判断
                        conditionBean.organic == userCondition.isOrganic(context) &&
                        // 配置文件campaign为空说明不筛选campaign
                        (TextUtils.isEmpty(conditionBean.campaign) || (!TextUtils.isEmpty(userCondition.getCampaign(context)) && conditionBean.campaign.contains(userCondition.getCampaign(context))))
                        // mediaSource 多渠道判断
                        && (TextUtils.isEmpty(conditionBean.mediaSource) || (!TextUtils.isEmpty(userCondition.getMediaSource(context)) && conditionBean.mediaSource.contains(userCondition.getMediaSource(context))))
                        // countryCode 国家判断
                        && (TextUtils.isEmpty(conditionBean.countryCodes) || (!TextUtils.isEmpty(userCondition.getCountryCode(context)) && conditionBean.countryCodes.contains(userCondition.getCountryCode(context))))
                        // 是否是升级筛选
                        && userCondition.needUpgrade(newLevel) == conditionBean.upgrade
                        // 不是升级的话需要判断是否匹配cacelled
                        && (conditionBean.upgrade || userCondition.isCancelled() == conditionBean.cancelled)) {
                    targetConditionBean = conditionBean;
                    // The snapshot is rebuilt after the match; if any user fact changed while the
                    // conditions were being checked, the update below starts over with the fresh
                    // values.
                    isNeedUpdateConfig = !newConditionSnapshot.equals(buildConditionSnapshot(context, newLevel));
                    break;
                }
            }
            if (isNeedUpdateConfig) {
                // Recursive restart with the same text; currentGuideConfig is still unchanged at
                // this point, so the duplicate check cannot skip it.
                updateGuideConfig(context, newConfig);
                return;
            }
            // No condition matched, so the previously accepted config and scenes stay in place.
            if (targetConditionBean == null) {
                return;
            }
            Logger.info("PurchaseConfig", "ConditionBean: " + targetConditionBean);
            // The plan object is keyed by plan name; the matched condition's getPlan(context)
            // picks one entry from it.
            JSONObject targetPlanArray = planArray.optJSONObject(targetConditionBean.getPlan(context));
            if (targetPlanArray == null) {
                Logger.error("PurchaseConfig", "updateCurrentGuideConfig: targetPlan == null --> " + targetConditionBean.getPlan(context));
                return;
            }
            Logger.info("PurchaseConfig","update newConfig: " + newConfig);
            int vipLevel = userCondition.getVipLevel();
            // Reports the user's VIP level, the config level, the cancelled flag and the upgrade
            // need as the "guide_config_check" event.
            Map<String, String> eventParam = new HashMap<>();
            eventParam.put("vip_level", String.valueOf(vipLevel));
            eventParam.put("config_level", String.valueOf(newLevel));
            eventParam.put("cancelled", String.valueOf(userCondition.isCancelled()));
            eventParam.put("upgrade", String.valueOf(userCondition.needUpgrade(newLevel)));
            StatAgent.onEvent(context, "guide_config_check", eventParam);

            // 上报实验名
            String expName = targetConditionBean.name + "," + targetConditionBean.getPlan(context);
            // The name is cut to 36 characters; a 30-character condition name plus "," plus a
            // 10-character plan gives 41 characters, and the first 36 are kept.
            if(expName.length()> 36) {
                expName = expName.substring(0, 36);
            }
            // The same name goes under a different user property depending on whether the online
            // config is in use.
            if (OnlineConfigHelper.isUsingOnlineConfig()) {
                Logger.info("PurchaseConfig","using Online config >> upload online_exp_name="+expName);
                UserPropertyUtil.reportProperty(context, "online_exp_name", expName);
            } else {
                Logger.info("PurchaseConfig","using Default config >> upload local_exp_name="+expName);
                UserPropertyUtil.reportProperty(context, "local_exp_name", expName);
            }

            // The accepted config, its level, its cancelled flag, max_bind_count, the snapshot and
            // the scene map are all replaced inside this one locked block.
            synchronized (lock){
                currentGuideConfig = newConfig;
                currentCancelled = targetConditionBean.cancelled;
                currentLevel = newLevel;
                // optInt with no default gives 0 when max_bind_count is absent.
                maxBindCount = config.optInt("max_bind_count");
                conditionSnapshot = newConditionSnapshot;
                if(sceneConfigs==null){
                    sceneConfigs = new HashMap();
                }else{
                    sceneConfigs.clear();
                }
                // 如果当前用户为vip
                // 且未取消订阅且不需要升级就不进行下面的循环设置值
                if (vipLevel > 0 && !userCondition.isCancelled() && !userCondition.needUpgrade(currentLevel)) {
                    Logger.warn("PurchaseConfig","updateCurrentGuideConfig: return !!! vip and not cancel or need upgrade!!!");
                    return;
                }
                // Each key of the chosen plan is a scene name, and its value is an array of scene
                // JSON strings.
                Iterator<String> iterator = targetPlanArray.keys();
                while(iterator.hasNext()) {
                    String scene = iterator.next();
                    JSONArray sceneArray = targetPlanArray.optJSONArray(scene);
                    if(sceneArray!=null && sceneArray.length()>0){
                        for(int j=0; j<sceneArray.length(); j++) {
                            String sceneString = sceneArray.getString(j);
                            SceneBean bean = (SceneBean) JsonUtil.fromJson(sceneString, SceneBean.class);
                            if(bean!=null){
                                // Each bean records its scene, condition name and plan name, so
                                // logs and later lookups can trace where it came from.
                                bean.scene = scene;
                                bean.condition = targetConditionBean.name;
                                bean.plan = targetConditionBean.getPlan(context);
                                // New beans are appended at the tail of the scene's chain, which
                                // keeps the array order as the order the chain is tried in.
                                SceneBean temp = (SceneBean) sceneConfigs.get(scene);
                                if(temp==null){
                                    sceneConfigs.put(scene, bean);
                                }else{
                                    while(temp.next!=null){
                                        temp = temp.next;
                                    }
                                    temp.next = bean;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PurchaseConfig","updateCurrentGuideConfig: " + e.getMessage());
            DeviceInfo.reportError(e);
        }
    }

    /**
     * 自动根据情况重置购买渠道对应缓存设置
     */
    public void resetOnChannelChange (Context context) {
        // On a channel change, the last cdt scene is cleared in CdtManager together with its
        // stored end time and scene JSON, the template serial list and the last scene name. The
        // stored channel is then written as 0.
        int lastPurchaseChannel = KeyValueStore.get(context).getIntOrDefault("last_cdt_purchase_channel", 0);
        int purchaseChannel = getPurchaseChannel(context);
        if (lastPurchaseChannel != purchaseChannel) {
            String cdtScene = KeyValueStore.get(context).getString("last_cdt_scene");
            CdtManager.getInstance().clearCdt(context,cdtScene);
            KeyValueStore.get(context).putInt(cdtScene + "_time", 0);
            KeyValueStore.get(context).putString(cdtScene + "_scene", "");
            KeyValueStore.get(context).putString("cdt_template_serial_number", "");
            KeyValueStore.get(context).putString("last_cdt_scene", "");
            KeyValueStore.get(context).putInt("last_cdt_purchase_channel", 0);
        }
    }
    /**
     * Level 0 means no target level, so the tier and the upgrade flag come only from the user's
     * current state.
     */
    public void checkGuideConfigAuto(Context context) {
        checkGuideConfig(context, 0);
    }

    /**
     * Tries the remote tier config first, then decides from the outcome whether to load a local
     * config instead. The upgrade flag of the remote pass comes from the target level or from
     * cancellation.
     */
    public void checkGuideConfig(Context context, int newLevel) {
        Logger.info("PurchaseConfig","checkGuideConfig");
        if (context == null) {
            Logger.error("PurchaseConfig","checkGuideConfig: context == null");
            return;
        }
        if (userCondition == null) {
            Logger.error("PurchaseConfig","checkGuideConfig: userCondition == null");
            return;
        }
        int vipLevel = userCondition.getVipLevel();
        boolean isCancel = userCondition.isCancelled();
        // Local purchase is disabled only when free use is banned while in-app purchase is still
        // normal.
        boolean freeBanned = VpnSettings.getFreeBannedStatus(context) == ApiStatus.BANNED && VpnSettings.getIapBannedStatus(context) == ApiStatus.NORMAL;
        Logger.debug("PurchaseConfig","checkGuideConfig isBan : " + freeBanned);
        PurchaseConfig.setLocalDisabled(freeBanned);
        Logger.debug("PurchaseConfig","checkGuideConfig targetLevel : " + newLevel);
        Logger.debug("PurchaseConfig","checkGuideConfig vipLevel : " + vipLevel);
        Logger.debug("PurchaseConfig","checkGuideConfig cancel : " + isCancel);
        Logger.debug("PurchaseConfig","checkGuideConfig isMultiVipLevel : " + multiVipLevel);
        // Upgrade starts as the cancelled flag. A target above the current level replaces it and
        // forces upgrade: VIP 5, not cancelled, target 10 gives vipLevel 10 with upgrade true.
        boolean isUpgrade = isCancel;
        if (newLevel > 0 && newLevel > vipLevel) {
            vipLevel = newLevel;
            isUpgrade = true;
        }
        Logger.debug("PurchaseConfig","checkGuideConfig isTargetOrCancel : " + isUpgrade);
        if (multiVipLevel) {
            // Picks the lowest tier above vipLevel, or the equal tier when upgrading. vipLevel 10
            // with upgrade selects Plus, and without it Gold. Above 30, or 30 without upgrade, no
            // config is passed and the current state stays.
            if (vipLevel < 5 || (vipLevel == 5 && isUpgrade)) {
                updateGuideConfig(context, PurchaseConfig.getGuideStandardConfig(context));
            } else if (vipLevel < 10 || (vipLevel == 10 && isUpgrade)) {
                updateGuideConfig(context, PurchaseConfig.getGuidePlusConfig(context));
            } else if (vipLevel < 20 || (vipLevel == 20 && isUpgrade)) {
                updateGuideConfig(context, PurchaseConfig.getGuideGoldConfig(context));
            } else if (vipLevel < 30 || (vipLevel == 30 && isUpgrade)) {
                updateGuideConfig(context, PurchaseConfig.getGuidePlatinumConfig(context));
            }
        } else {
            updateGuideConfig(context, PurchaseConfig.getGuideConfig(context));
        }
        // Falls back to a local config when nothing was accepted, when the accepted level is below
        // the effective VIP level, or when it is equal without upgrade. An accepted level of 10
        // with vipLevel 10 and no upgrade falls back.
        boolean needReSetConfig = TextUtils.isEmpty(currentGuideConfig);

        try {
            if(!TextUtils.isEmpty(currentGuideConfig)) {
                JSONObject config = new JSONObject(currentGuideConfig);
                // Local variable read from the stored config text; it hides the field of the same
                // name.
                int currentLevel = config.optInt("level", 0);
                needReSetConfig = needReSetConfig
                        || (currentLevel > 0 && currentLevel < vipLevel)
                        || (currentLevel > 0 && currentLevel == vipLevel && !isUpgrade);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.info("PurchaseConfig","checkGuideConfig retryLocalConfig : " + needReSetConfig);
        if (needReSetConfig) {
            if (multiVipLevel) {
                String config = null;
                // Tiers are tried from lowest to highest, and the first non-empty one is used.
                // Equality here uses the cancelled flag, not the upgrade flag. An empty Gold
                // config falls back to the plain local guide config. If nothing applies, config
                // stays null and updateGuideConfig resets every field.
                if (vipLevel < 5 || (vipLevel == 5 && isCancel)) {
                    config = PurchaseConfig.getLocalGuideStandardConfig(context);
                }
                if (TextUtils.isEmpty(config) && (vipLevel < 10 || (vipLevel == 10 && isCancel))) {
                    config = PurchaseConfig.getLocalGuidePlusConfig(context);
                }
                if (TextUtils.isEmpty(config) && (vipLevel < 20 || (vipLevel == 20 && isCancel))) {
                    config = PurchaseConfig.getLocalGuideGoldConfig(context);
                    if (TextUtils.isEmpty(config)) {
                        config = PurchaseConfig.getLocalGuideConfig(context);
                    }
                }
                if (TextUtils.isEmpty(config) && (vipLevel < 30 || (vipLevel == 30 && isCancel))) {
                    config = PurchaseConfig.getLocalGuidePlatinumConfig(context);
                }
                updateGuideConfig(context, config);
            } else {
                updateGuideConfig(context, PurchaseConfig.getLocalGuideConfig(context));
            }
        }
    }

    /**
     * Returns a bean built fresh from the stored scene JSON only when its end time is more than
     * one second ahead, the JSON is non-empty and CdtManager still returns a template for the
     * scene; otherwise it returns null.
     */
    public SceneBean getValidCdtScene(Context context, String scene) {
        if (context == null) return null;
        if (TextUtils.isEmpty(scene)) return null;
        long endTime = KeyValueStore.get(context).getLong(scene + "_time");
        String sceneJson = KeyValueStore.get(context).getString(scene + "_scene");
        long nowTime = System.currentTimeMillis();
        SceneBean bean = null;
        if (endTime > nowTime + 1000 && !TextUtils.isEmpty(sceneJson)) {
            if (CdtManager.getInstance().getTemplate(context, scene) == null) return null;
            bean = (SceneBean) JsonUtil.fromJson(sceneJson, SceneBean.class);
        }
        return bean;
    }

    /**
     * When the normal lookup finds nothing, the first default bean with an available template is
     * taken from any chain. HashMap iteration order decides which chain is searched first. The
     * shared bean from the map is returned, with its scene field overwritten by the requested
     * scene.
     */
    public SceneBean getFixSceneConfig(Context context, String scene){
        Logger.info("PurchaseConfig", "getFixSceneConfig: " + scene);
        SceneBean bean = getSceneConfig(context, scene);
        if(bean == null) {
            synchronized (lock) {
                if (sceneConfigs!=null) {
                    for (Object obj : sceneConfigs.values()) {
                        bean = (SceneBean) obj;
                        while (bean != null) {
                            if (bean.isDefault) {
                                if (CdtManager.getInstance().isTemplateAvailable(bean.config)) {
                                    bean.scene = scene;
                                    Logger.info("PurchaseConfig", "getFixSceneConfig return sceneBean: " + bean);
                                    return bean;
                                }
                            }
                            bean = bean.next;
                        }
                    }
                }
            }
        }
        // Reaching here after the search means every chain was walked to its end, so bean is null.
        Logger.info("PurchaseConfig", "getFixSceneConfig return bean: " + bean);
        return bean;
    }

    /**
     * max_bind_count of the last accepted config; 0 before any config and after a reset.
     */
    public int getMaxBindCount() {
        return maxBindCount;
    }

    /**
     * Lookup order: an active cdt for the scene, then a bean parked by isShowSubsGuideView
     * (removed when read), then a walk of the scene's chain. No counter is changed here;
     * increaseShowedCount and increaseTryCount do that.
     */
    public SceneBean getSceneConfig(Context context, String scene){
        Logger.info("PurchaseConfig", "getSceneConfig: " + scene);
        SceneBean bean = getValidCdtScene(context, scene);
        if (bean!=null) {
            Logger.info("PurchaseConfig", "getSceneConfig: cdt working -> " + scene);
            bean.scene = scene;
            return bean;
        }
        if (tempSceneConfigs!=null) {
            bean = (SceneBean) tempSceneConfigs.remove(scene);
            if (bean != null) {
                Logger.info("PurchaseConfig", "getSceneConfig: tempSceneBean working -> " + scene);
                return bean;
            }
        }
        List<Integer> sameList = null;
        // While the last cdt scene is still valid, its comma-separated template numbers are
        // collected, and a chain bean using one of them blocks this scene.
        SceneBean lastSceneConfig = getValidCdtScene(context, KeyValueStore.get(context).getString("last_cdt_scene"));
        if (lastSceneConfig!=null) {
            String serialNumber = KeyValueStore.get(context).getString("cdt_template_serial_number");
            if (!TextUtils.isEmpty(serialNumber)) {
                // Parts that are not numbers are skipped: "3,x,7" gives [3, 7].
                String[] strArr = serialNumber.split(",");
                if(strArr.length>0) {
                    sameList = new ArrayList<>();
                    for(String str : strArr) {
                        try {
                            sameList.add(Integer.valueOf(str));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if(sceneConfigs!=null && !TextUtils.isEmpty(scene)) {
            synchronized (PurchaseConfig2.class) {
                if(sceneConfigs!=null) {
                    bean = (SceneBean) sceneConfigs.get(scene);
                    while (bean != null) {
                        // Beans whose template is unavailable are passed over in favour of the
                        // next bean in the chain.
                        if (!CdtManager.getInstance().isTemplateAvailable(bean.config)){
                            Logger.warn("PurchaseConfig", "getSceneConfig: Template is not available :" + bean.config);
                            bean = bean.next;
                            continue;
                        }
                        // A blocked template ends the whole search with null instead of trying
                        // later beans.
                        if (sameList!=null && sameList.contains(bean.template)) {
                            bean = null;
                            break;
                        }
                        // Counters are keyed by bean name, or by scene when the name is empty, so
                        // beans sharing a name share counters.
                        String uniqueKey = TextUtils.isEmpty(bean.name) ? scene : bean.name;
                        // A negative totalCount means no cap; a bean that has reached its cap
                        // hands over to the next bean in the chain.
                        if (bean.totalCount >= 0) {
                            int showedCount = KeyValueStore.get(context).getInt(uniqueKey + "_showed_count");
                            Logger.info("PurchaseConfig", "getSceneConfig totalCount: " + bean.totalCount);
                            Logger.info("PurchaseConfig", "getSceneConfig showed_count: " + showedCount);
                            if (showedCount >= bean.totalCount) {// 有限制时,根据countCount结束
                                Logger.warn("PurchaseConfig", "getSceneConfig: total Count stop, showed_count-->" + showedCount);
                                bean = bean.next;
                                continue;
                            }
                        }
                        // No interval and a start of 1 or less means the bean is returned on every
                        // call.
                        if(bean.intervalCount<=0 && bean.startCount<=1) {// 无限制时,直接展示
                            break;
                        }
                        int tryCount = KeyValueStore.get(context).getInt(uniqueKey + "_try_count");// 上次进来时的tryCount
                        Logger.info("PurchaseConfig", "getSceneConfig intervalCount: " + bean.intervalCount);
                        Logger.info("PurchaseConfig", "getSceneConfig startCount: " + bean.startCount);
                        Logger.info("PurchaseConfig", "getSceneConfig try_count: " + tryCount);
                        // Uses the stored try count as is. With startCount 3 and intervalCount 2,
                        // stored 3 becomes 1 and 1 % 3 == 1 shows; stored 4 becomes 2 and is
                        // refused; stored 6 becomes 4 and shows again.
                        if (bean.startCount <= 1 || tryCount >= bean.startCount) {// 无限制或已经开始了才进入判断间隔
                            if (bean.startCount > 1) {
                                tryCount = tryCount - bean.startCount + 1;// 开始后的第1次tryCount等于1
                            }
                            if (bean.intervalCount <= 0 || tryCount % (bean.intervalCount+1) == 1) {// 无限制时,直接展示
                                break;
                            } else {
                                Logger.warn("PurchaseConfig", "getSceneConfig: interval Count stop，try_count-->" + tryCount);
                                // Setting bean to null ends the walk, so later beans are not tried
                                // after a start or interval refusal.
                                bean = null;
                            }
                        } else {
                            Logger.warn("PurchaseConfig", "getSceneConfig: start Count stop，try_count-->" + tryCount);
                            bean = null;
                        }
                    }
                }
            }
        }
        Logger.info("PurchaseConfig", "getSceneConfig return bean: " + bean);
        return bean;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }
    /**
     * Returns the in-app purchase items config rather than a guide config.
     */
    public String getLocalGuideConfig(Context context) {
        return PurchaseConfig.getIapItemsConfig(context);
    }

    /**
     * Skipped while the scene's cdt end time lies ahead; otherwise the name-or-scene counter grows
     * by one. bean.scene must be set, which chain beans and cdt beans returned by getSceneConfig
     * have.
     */
    public void increaseShowedCount(Context context, SceneBean bean) {
        long endTime = KeyValueStore.get(context).getLong(bean.scene + "_time");
        long nowTime = System.currentTimeMillis();
        if (endTime > nowTime) {// cdt生效期间不用增加
            return;
        }
        String key = TextUtils.isEmpty(bean.name) ? bean.scene : bean.name;
        int showedCount = KeyValueStore.get(context).getInt(key + "_showed_count");
        showedCount++;
        KeyValueStore.get(context).putInt(key + "_showed_count", showedCount);
    }

    /**
     * Adds one try to the first bean in the scene's chain that has not reached totalCount, with no
     * template check; nothing happens while a cdt for the scene is active.
     */
    public void increaseTryCount(Context context, String scene) {
        Logger.info("PurchaseConfig", "increaseTryCount: " + scene);
        long endTime = KeyValueStore.get(context).getLong(scene + "_time");
        long nowTime = System.currentTimeMillis();
        if (endTime > nowTime) {// 如果是cdt过来的不用增加
            return;
        }
        if (sceneConfigs!=null) {
            SceneBean bean = (SceneBean) sceneConfigs.get(scene);
            if (bean != null) {
                while (bean != null) {
                    String key = TextUtils.isEmpty(bean.name) ? bean.scene : bean.name;
                    if (bean.totalCount >= 0) {
                        int showedCount = KeyValueStore.get(context).getInt(key + "_showed_count");
                        if (showedCount >= bean.totalCount) {// 有限制时,根据countCount结束
                            bean = bean.next;
                            continue;
                        }
                    }
                    int tryCount = KeyValueStore.get(context).getInt(key + "_try_count");
                    tryCount = tryCount + 1;
                    Logger.info("PurchaseConfig", "increaseTryCount: " + key);
                    Logger.info("PurchaseConfig", "increaseTryCount: " + tryCount);
                    KeyValueStore.get(context).putInt(key + "_try_count", tryCount);
                    break;
                }
            }
        }
    }

    public boolean isMultiVipLevel() {
        return multiVipLevel;
    }

    /**
     * One-way switch; nothing sets multiVipLevel back to false.
     */
    public void setMultiVipLevel() {
        Logger.info("PurchaseConfig", "setMultiVipLevel");
        this.multiVipLevel = true;
    }

    public void setUserCondition(SubsCallback userCondition) {
        this.userCondition = userCondition;
    }

    /**
     * With no user condition the user counts as organic.
     */
    public boolean isOrganicUser(Context context) {
        return userCondition == null || userCondition.isOrganic(context);
    }

    public boolean isGuideEnabled(){
        return PurchaseConfig.isUsingRemoteConfig();
    }

    public boolean isShowSubsGuideView(Context context, String scene) {
        return isShowSubsGuideViewQuery(context, scene, false);
    }

    /**
     * Same checks as getSceneConfig, but this call counts as one try, and the new count is stored
     * unless query is true. On success the chosen bean is parked in tempSceneConfigs for the next
     * getSceneConfig of that scene.
     */
    public boolean isShowSubsGuideViewQuery(Context context, String scene, boolean query) {
        Logger.info("PurchaseConfig", "isShowSubsGuideView scene: " + scene + ", query: " + query);
        if (context == null) return false;
        if (TextUtils.isEmpty(scene)) return false;
        SceneBean bean;
        bean = getValidCdtScene(context, scene);
        if (bean != null) {
            Logger.info("PurchaseConfig", "isShowSubsGuideView CDT working: " + scene);
            return true;
        }
        // Only a bean found here, or an active cdt, can lead to a true result; a missing scene
        // returns false.
        if (sceneConfigs != null) {
            bean = (SceneBean) sceneConfigs.get(scene);
        }

        if (bean == null) {
            Logger.warn("PurchaseConfig", "isShowSubsGuideView: SceneBean is null");
            return false;
        }
        Logger.info("PurchaseConfig", "isShowSubsGuideView: " + bean);
        List<Integer> sameList = null;
        SceneBean lastSceneConfig = getValidCdtScene(context, KeyValueStore.get(context).getString("last_cdt_scene"));
        if (lastSceneConfig!=null) {
            String serialNumber = KeyValueStore.get(context).getString("cdt_template_serial_number");
            if (!TextUtils.isEmpty(serialNumber)) {
                String[] strArr = serialNumber.split(",");
                if(strArr.length>0) {
                    sameList = new ArrayList<>();
                    for(String str : strArr) {
                        try {
                            sameList.add(Integer.valueOf(str));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        while (bean != null) {
            if (!CdtManager.getInstance().isTemplateAvailable(bean.config)){
                Logger.warn("PurchaseConfig", "isShowSubsGuideView: Template is not available :" + bean.config);
                bean = bean.next;
                continue;
            }
            // A template already used by the active cdt blocks the scene at once.
            if (sameList!=null && sameList.contains(bean.template)) {
                bean = null;
                break;
            }
            String key = TextUtils.isEmpty(bean.name) ? scene : bean.name;
            Logger.warn("PurchaseConfig", "isShowSubsGuideView: mmkv key-->" + key);

            int showedCount = KeyValueStore.get(context).getInt(key + "_showed_count");
            Logger.warn("PurchaseConfig", "isShowSubsGuideView: showed_count-->" + showedCount);
            // Unlike the lookup, the shown count is read even when totalCount is negative, but it
            // only matters when the cap is set.
            if (bean.totalCount >= 0 && showedCount >= bean.totalCount) {// 有限制时,根据countCount结束
                Logger.warn("PurchaseConfig", "isShowSubsGuideView: total Count stop, showed_count-->" + showedCount);
                bean = bean.next;
                continue;
            }
            if (bean.intervalCount <= 0 && bean.startCount <= 1) {// 无限制时,直接展示
                break;
            } else {
                int tryCount = KeyValueStore.get(context).getInt(key + "_try_count");
                // The stored count plus one is this call. With startCount 1 and intervalCount 2,
                // stored 0 gives 1 and shows, stored 1 gives 2 and is refused, stored 3 gives 4
                // and shows.
                tryCount = tryCount + 1;
                if (!query) { // 查询时不进行自增
                    KeyValueStore.get(context).putInt(key + "_try_count", tryCount);
                }
                if(bean.startCount > 1) {// 有限制
                    // With startCount 3, the first two calls return false and the third becomes
                    // relative try 1 and shows.
                    if (tryCount < bean.startCount) {// 开始数量前不进行弹窗
                        Logger.warn("PurchaseConfig", "isShowSubsGuideView: start Count stop，try_count-->" + tryCount);
                        return false;
                    } else {
                        tryCount = tryCount - bean.startCount + 1;// 开始后的第1次tryCount等于1
                    }
                }
                if(bean.intervalCount <= 0 || tryCount % (bean.intervalCount+1) == 1) {// 无限制或是正确的间隔个数都进行放行
                    break;
                } else {
                    Logger.warn("PurchaseConfig", "isShowSubsGuideView: interval Count stop，try_count-->" + tryCount);
                    // Start and interval refusals return false directly, without trying later
                    // beans in the chain.
                    return false;// 未开始和未进入间隔个数的都直接返回false
                }
            }
        }
        // 没有可用的场景配置
        if (bean == null) {
            return false;
        }
        Logger.info("PurchaseConfig", "isShowSubsGuideView: ture-->" + scene);
        if (tempSceneConfigs==null) {
            tempSceneConfigs = new HashMap();
        }
        // The parked bean replaces any earlier one for this scene and is consumed by the next
        // getSceneConfig call.
        tempSceneConfigs.put(scene, bean);
        return true;
    }
}
