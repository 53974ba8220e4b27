// Stand-in for Huawei HMS Ads Kit (an AAR) (not on Maven Central): only the members this app calls.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/** No HMS core here: the OAID is the all-zero id. */
public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info("00000000-0000-0000-0000-000000000000", true);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
