// Stand-in for the Pangle SDK (open_ad_sdk, an AAR) (not on Maven Central): only the members this app calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
