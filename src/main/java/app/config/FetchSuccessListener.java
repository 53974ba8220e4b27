package app.config;

import android.content.Context;

import com.huawei.agconnect.remoteconfig.AGConnectConfig;
import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Success listener for the Huawei fetch task; it only forwards to the callback, and the stored
 * config and context are not read here.
 */
public final class FetchSuccessListener implements OnSuccessListener {
    public final AGConnectConfig config;
    public final Context context;
    public final RemoteConfigCallback callback;

    public FetchSuccessListener(AGConnectConfig config, Context context, RemoteConfigCallback callback) {
        this.config = config;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object result) {
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
