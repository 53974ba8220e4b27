package purchase;

import android.content.Context;
import android.text.TextUtils;

import app.util.JsonUtil;
import app.util.Logger;

import co.mellevel.lib.vip.bean.SceneBean;
import co.mellevel.lib.vip.bean.TemplateBean;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import storage.KeyValueStore;

/**
 * Paywall templates by config name, read from the template config (remote, else the bundled asset),
 * and the templates of countdown ("cdt") scenes, whose scene JSON is kept in KeyValueStore under
 * scene + "_scene".
 */
public class CdtManager {
    private static final String TAG = "CdtManager";
    private static volatile CdtManager instance;

    private final Map<String, TemplateBean> templates = new HashMap<>();
    private final Map<String, TemplateBean> cdtTemplates = new HashMap<>();

    private CdtManager() {
    }

    public static CdtManager getInstance() {
        if (instance == null) {
            synchronized (CdtManager.class) {
                if (instance == null) {
                    instance = new CdtManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the template config, a JSON object of config name to template. Each template keeps its
     * own JSON as originalJson. A config that fails to parse leaves the templates read before.
     */
    public synchronized void loadTemplates(Context context) {
        String config = PurchaseConfig.getRemoteTemplateConfig();
        if (TextUtils.isEmpty(config)) {
            config = PurchaseConfig.getLocalTemplateConfig(context);
        }
        if (TextUtils.isEmpty(config)) {
            Logger.warn(TAG, "loadTemplates: no template config");
            return;
        }
        try {
            JSONObject json = new JSONObject(config);
            Map<String, TemplateBean> parsed = new HashMap<>();
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONObject item = json.optJSONObject(name);
                if (item == null) {
                    continue;
                }
                TemplateBean bean = (TemplateBean) JsonUtil.fromJson(item.toString(), TemplateBean.class);
                if (bean != null) {
                    bean.originalJson = item.toString();
                    parsed.put(name, bean);
                }
            }
            templates.clear();
            templates.putAll(parsed);
            cdtTemplates.clear();
            Logger.info(TAG, "loadTemplates: " + templates.keySet());
        } catch (Exception e) {
            Logger.error(TAG, "loadTemplates: " + e.getMessage());
        }
    }

    public synchronized TemplateBean getTemplate(String config) {
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        return templates.get(config);
    }

    public boolean isTemplateAvailable(String config) {
        return getTemplate(config) != null;
    }

    /**
     * The template of the countdown scene saved for this scene, or null when none is saved or its
     * config names no known template.
     */
    public synchronized TemplateBean getTemplate(Context context, String scene) {
        if (context == null || TextUtils.isEmpty(scene)) {
            return null;
        }
        TemplateBean template = cdtTemplates.get(scene);
        if (template != null) {
            return template;
        }
        String sceneJson = KeyValueStore.get(context).getString(scene + "_scene");
        if (TextUtils.isEmpty(sceneJson)) {
            return null;
        }
        SceneBean bean = (SceneBean) JsonUtil.fromJson(sceneJson, SceneBean.class);
        template = bean == null ? null : getTemplate(bean.config);
        if (template != null) {
            cdtTemplates.put(scene, template);
        }
        return template;
    }

    public synchronized void clearCdt(Context context, String scene) {
        if (!TextUtils.isEmpty(scene)) {
            cdtTemplates.remove(scene);
        }
    }
}
