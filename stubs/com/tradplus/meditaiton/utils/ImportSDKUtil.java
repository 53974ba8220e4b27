// Stand-in for the TradPlus SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.tradplus.meditaiton.utils;

import android.app.Activity;

public class ImportSDKUtil {
    private static final ImportSDKUtil INSTANCE = new ImportSDKUtil();

    public static ImportSDKUtil getInstance() {
        return INSTANCE;
    }

    public void showTestTools(Activity activity, String appKey) {
    }
}
