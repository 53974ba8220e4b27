/*
 * Combines seven constraint controllers into one answer about which work specs may run, and relays
 * their change reports to a single callback. Controllers report through onConstraintsChanged or
 * onConstraintsLost. Changed specs are filtered with isConstrained, which asks every controller,
 * before they reach the callback. One lock guards every method, and the callbacks run while it is
 * held.
 */
package app.work.tracking;

import android.content.Context;

import androidx.work.Logger;

import app.work.constraints.BatteryChargingConstraint;
import app.work.constraints.BatteryNotLowConstraint;
import app.work.constraints.ConstraintController;
import app.work.constraints.NetworkConnectedConstraint;
import app.work.constraints.NetworkMeteredConstraint;
import app.work.constraints.NetworkNotRoamingConstraint;
import app.work.constraints.NetworkUnmeteredConstraint;
import app.work.constraints.StorageNotLowConstraint;

import executor.AppExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkConstraintsTracker implements ConstraintController.Listener {
    private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");
    private final WorkConstraintsCallback callback;
    private final Object lock;
    private final ConstraintController[] trackers;

    public WorkConstraintsTracker(Context context, AppExecutors executors, WorkConstraintsCallback callback) {
        Context applicationContext = context.getApplicationContext();
        this.callback = callback;
        this.trackers = new ConstraintController[]{new BatteryNotLowConstraint(applicationContext, executors), new BatteryChargingConstraint(applicationContext, executors), new StorageNotLowConstraint(applicationContext, executors), new NetworkConnectedConstraint(applicationContext, executors), new NetworkNotRoamingConstraint(applicationContext, executors), new NetworkMeteredConstraint(applicationContext, executors), new NetworkUnmeteredConstraint(applicationContext, executors)};
        this.lock = new Object();
    }

    @Override // app.work.constraints.ConstraintController.Listener
    public void onConstraintsChanged(List list) {
        synchronized (this.lock) {
            // Only specs that no controller still constrains are passed on, and the callback gets
            // the filtered list even when it is empty. isConstrained takes the same lock again,
            // which works because Java monitors are reentrant.
            List arrayList = new ArrayList();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                if (isConstrained(str)) {
                    Logger.get().a(TAG, String.format("Constraints met for %s", str));
                    arrayList.add(str);
                }
            }
            if (this.callback != null) {
                this.callback.onConstraintsMet(arrayList);
            }
        }
    }

    @Override // app.work.constraints.ConstraintController.Listener
    public void onConstraintsLost(List list) {
        synchronized (this.lock) {
            // Lost specs are forwarded unfiltered.
            if (this.callback != null) {
                this.callback.onConstraintsUnmet(list);
            }
        }
    }

    // Returns true when no controller constrains the given work spec.
    public boolean isConstrained(String str) {
        boolean result = true;
        synchronized (this.lock) {
            ConstraintController[] controllers = this.trackers;
            int length = controllers.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                ConstraintController controller = controllers[i];
                // The scan stops at the first controller that constrains the spec, so the log
                // names only that one. If the first and fourth controllers both constrain it, only
                // the first is logged and the result is false.
                if (controller.isConstrained(str)) {
                    Logger.get().a(TAG, String.format("Work %s constrained by %s", str, controller.getClass().getSimpleName()));
                    result = false;
                    break;
                }
                i++;
            }
        }
        return result;
    }

    public void replaceWorkSpecs(Iterable iterable) {
        synchronized (this.lock) {
            ConstraintController[] controllers = this.trackers;
            int length = controllers.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                ConstraintController controller = controllers[i];
                // Listeners are detached from every controller before any of them replaces its
                // specs, and reattached only after all have. This keeps a controller's reports
                // made during the swap from reaching this tracker while the others still hold the
                // old set.
                controller.setListener(null);
                i++;
            }
            ConstraintController[] controllers2 = this.trackers;
            int length2 = controllers2.length;
            for (int i2 = 0; i2 < length2; i2++) {
                controllers2[i2].replace(iterable);
            }
            ConstraintController[] controllers3 = this.trackers;
            int length3 = controllers3.length;
            for (int i3 = 0; i3 < length3; i3++) {
                controllers3[i3].setListener(this);
            }
        }
    }

    public void reset() {
        synchronized (this.lock) {
            // Each controller is reset under the same lock, so a reset cannot interleave with a
            // spec replacement.
            for (ConstraintController controller : this.trackers) {
                controller.reset();
            }
        }
    }
}
