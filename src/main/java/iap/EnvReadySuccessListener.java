package iap;

import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Runs when isEnvReady succeeds and hands that on to the pending callback.
 */
public final class EnvReadySuccessListener implements OnSuccessListener {
    public final HmsIapClient client;
    public final HmsIapClient.EnvReadyCallback callback;

    public EnvReadySuccessListener(HmsIapClient hmsIapClient, HmsIapClient.EnvReadyCallback envReadyCallback) {
        this.client = hmsIapClient;
        this.callback = envReadyCallback;
    }

    @Override
    public void onSuccess(Object obj) {
        callback.onEnvReady();
    }
}
