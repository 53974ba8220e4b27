package app.config2;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

/**
 * 配置监听器
 *
 * 远程配置更新时触发此回调
 * */
public interface ConfigUpdateListener {
    /**
     * 配置更新时回调
     * */
    void onUpdate(ConfigUpdate configUpdate);

    /**
     * 出错时回调
     * */
    void onError(FirebaseRemoteConfigException error);
}
