package app.config;

import android.content.Context;

import app.util.KvStoreHolder;

import com.huawei.agconnect.remoteconfig.AGConnectConfig;
import com.huawei.agconnect.remoteconfig.ConfigValues;
import com.mellevel.spkv.SpKV;
import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Success listener for the Huawei fetch task: applies the fetched values, stores the fetch time
 * that HmsRemoteConfig.getFetchTimeMillis reads, then forwards to the callback.
 */
public final class FetchSuccessListener implements OnSuccessListener<ConfigValues> {
    public final AGConnectConfig config;
    public final Context context;
    public final RemoteConfigCallback callback;

    public FetchSuccessListener(AGConnectConfig config, Context context, RemoteConfigCallback callback) {
        this.config = config;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(ConfigValues result) {
        config.apply(result);
        SpKV spKV = KvStoreHolder.getKvStore(context);
        if (spKV != null) {
            spKV.encode("hms_last_fetch_timestamp", System.currentTimeMillis());
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
