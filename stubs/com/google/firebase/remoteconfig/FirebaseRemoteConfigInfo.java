// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (firebase-config, AAR only).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final long fetchTimeMillis;

    FirebaseRemoteConfigInfo(long fetchTimeMillis) {
        this.fetchTimeMillis = fetchTimeMillis;
    }

    /** Time of the last successful fetch, -1 when none has succeeded. */
    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }
}
