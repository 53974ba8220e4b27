// Stand-in for Firebase Remote Config's FirebaseRemoteConfigException (firebase-config, AAR only).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
    public FirebaseRemoteConfigException(String message) {
        super(message);
    }
}
