// Stand-in for Huawei HMS Ads Kit (an AAR) (not on Maven Central): only the members this app calls.
package com.huawei.hms.ads;

public class AdParam {
    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}
