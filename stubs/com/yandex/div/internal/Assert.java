// Stand-in for DivKit's com.yandex.div.internal.Assert (DivKit is an AAR, not on Maven Central): follows the JVM's assertion switch (-ea).
package com.yandex.div.internal;

public final class Assert {

    private Assert() {
    }

    public static boolean isEnabled() {
        return Assert.class.desiredAssertionStatus();
    }

    public static void fail(String message, Throwable cause) {
        throw new AssertionError(message, cause);
    }
}
