// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (firebase-config, AAR only).
package com.google.firebase.remoteconfig;

import java.util.regex.Pattern;

public class FirebaseRemoteConfigValue {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }

    static boolean toBoolean(String value) {
        return value != null && TRUE.matcher(value).matches();
    }
}
