// Stand-in for androidx.work:work-runtime's WorkManager (AAR-only): the one process-wide instance,
// which must be initialized before getInstance, as with on-demand initialization switched off.
package androidx.work;

import android.content.Context;

public class WorkManager {
    private static WorkManager instance;

    private WorkManager() {
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) {
            throw new IllegalStateException("WorkManager is not initialized properly.");
        }
        return instance;
    }

    public static synchronized void initialize(Context context, Configuration configuration) {
        if (instance != null) {
            throw new IllegalStateException("WorkManager is already initialized.");
        }
        instance = new WorkManager();
    }
}
