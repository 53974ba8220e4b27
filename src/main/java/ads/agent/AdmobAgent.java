package ads.agent;

import util.Logger;

public abstract class AdmobAgent {
    private static boolean enabled = true;
    private final static String TAG = "AdmobAgent";

    static {
        try {
            if (false) {
                throw new ClassNotFoundException();
            }
            Logger.i(TAG, "admob is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.w(TAG, "admob is not enable! " + e.getMessage());
        }
    }

    public static boolean a() {
        return enabled;
    }
}
