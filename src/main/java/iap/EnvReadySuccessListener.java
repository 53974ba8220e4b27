package iap;

import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Runs when isEnvReady succeeds; it holds the client and the pending callback, and the body is
 * empty.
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
    }
}
