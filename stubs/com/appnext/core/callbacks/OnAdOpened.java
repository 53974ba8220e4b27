// Stand-in for the AppNext SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.appnext.core.callbacks;

public interface OnAdOpened {
    void adOpened();
}
