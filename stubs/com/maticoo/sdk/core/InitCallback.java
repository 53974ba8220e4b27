// Stand-in for the Maticoo SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.maticoo.sdk.core;

public interface InitCallback {
    void onSuccess();

    void onFailed(int code, String message);
}
