/*
 * Lifecycle observer that keeps a shared billing connection alive while activities remain. On each
 * ON_DESTROY it marks itself inactive, takes the last activity off its list and passes itself to
 * that activity's a().c. Once no activities remain, it removes its controller from
 * BillingClientManager, releases the manager and clears the singleton.
 */
package co.mellevel.lib.vip.billing;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.mellevel.lib.vip.control.VipController;

import java.util.LinkedList;

public class BillingAgent implements LifecycleObserver {

    private static BillingAgent instance;
    private LinkedList<FragmentActivity> activities;
    VipController controller;
    public boolean active;

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        active = false;
        FragmentActivity activity = activities.pollLast();
        if (activity != null) activity.a().c(this);
        // Teardown waits until the list is empty, so the shared manager stays alive until the last
        // activity is destroyed.
        if (activities.isEmpty()) {
            BillingClientManager.getInstance().removeController(controller);
            BillingClientManager.getInstance().release();
            instance = null;
        }
    }
}
