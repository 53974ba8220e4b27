// Stand-in for androidx.preference.PreferenceManager (AAR-only androidx.preference library).
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    /**
     * The app's default preferences file, the one the settings screen writes.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
