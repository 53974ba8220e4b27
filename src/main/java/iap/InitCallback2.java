package iap;

import android.content.Context;

/**
 * Environment-ready callback used during init: the client is ready exactly when the environment is.
 */
public final class InitCallback2 implements HmsIapClient.EnvReadyCallback {
    public final HmsIapClient client;
    public final Context context;

    public InitCallback2(HmsIapClient hmsIapClient, Context context) {
        this.client = hmsIapClient;
        this.context = context;
    }

    @Override
    public void onEnvReady() {
        client.setReady(true);
    }

    @Override
    public void onEnvFailed(Exception e) {
        client.setReady(false);
    }
}
