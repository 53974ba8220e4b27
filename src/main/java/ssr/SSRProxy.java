package ssr;

import android.app.Application;
import android.content.Intent;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.SSRNodeInfo;

/**
 * The SSR / iSSR engine as ACVpnService drives it.
 */
public interface SSRProxy {

    void init2(Application application, ACVpnService service);

    int onStartCommand(Intent intent, int flags, int startId, SSRNodeInfo nodeInfo);

    void stopVpn();

    void onDestroy();

    void onRevoke();
}
