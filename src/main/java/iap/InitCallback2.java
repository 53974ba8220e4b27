package iap;

import android.content.Context;

/**
 * Environment-ready callback used during init; it keeps the client and context.
 */
public final class InitCallback2 implements HmsIapClient.EnvReadyCallback {
    public final HmsIapClient client;
    public final Context context;

    public InitCallback2(HmsIapClient hmsIapClient, Context context) {
        this.client = hmsIapClient;
        this.context = context;
    }
}
