/*
 * Reports through isEnabled() a class-wide admob flag that the static initializer sets once, when
 * the class is first loaded, and logs at that moment.
 */
package ads.agent;

import app.util.Logger;

public abstract class AdmobAgent {
    private static boolean enabled = true;
    private final static String TAG = "AdmobAgent";

    static {
        try {
            if (false) {
                throw new ClassNotFoundException();
            }
            Logger.info(TAG, "admob is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "admob is not enable! " + e.getMessage());
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
