/*
 * Watches Play in-app update install states and, at status 11 (downloaded), hands the callback a
 * click listener that calls completeUpdate, then unregisters itself so the action is offered only
 * once.
 */
package app.util;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

class InstallStateWatcher implements InstallStateUpdatedListener {
    final AppUpgradeUtil.InstallActionCallback callback;
    final AppUpdateManager manager;

    InstallStateWatcher(AppUpgradeUtil.InstallActionCallback cb, AppUpdateManager m) {
        callback = cb;
        manager = m;
    }

    @Override
    public void onStateUpdate(InstallState state) {
        Logger.info("AppUpgradeUtil", "onStateUpdate: " + state.installStatus());
        // Other statuses are only logged; unregistering happens even when callback is null.
        if (state.installStatus() == 11) {
            if (callback != null) {
                callback.onActionReady(v -> {
                    manager.completeUpdate();
                });
            }

            manager.unregisterListener(this);
        }
    }
}
