// Stand-in for AppGallery Connect Remote Configuration's ConfigValues (agconnect-remoteconfig, AAR
// only): the values of one fetch, which take effect through AGConnectConfig.apply.
package com.huawei.agconnect.remoteconfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConfigValues {
    final Map<String, String> values;

    ConfigValues(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }
}
