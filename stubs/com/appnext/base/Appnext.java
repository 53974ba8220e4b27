// Stand-in for the AppNext SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.appnext.base;

import android.content.Context;

public final class Appnext {
    private Appnext() {
    }

    public static void init(Context context) {
    }
}
