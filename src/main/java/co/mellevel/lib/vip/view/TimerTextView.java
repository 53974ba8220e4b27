/*
 * Observes a lifecycle so that ON_START clears stopped and ON_STOP sets it, each then calling
 * refreshTimer after logging the event. The handlers only run if the view is registered as an
 * observer on a Lifecycle. setEndListener keeps nothing it is given, and EndListener declares no
 * methods.
 */
package co.mellevel.lib.vip.view;

import android.util.Log;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class TimerTextView extends TextView implements LifecycleObserver {

    private boolean stopped;
    private boolean enabled;

    // Every path ends in a NullPointerException.
    private void refreshTimer() {
        if (!enabled && !stopped) {
            throw null;
        }
        throw null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void lifeStart() {
        Log.i("TimerTextView", "lifeStart: ");
        // stopped is set before refreshTimer runs, so refreshTimer reads the state for this event.
        stopped = false;
        refreshTimer();
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void lifeStop() {
        Log.i("TimerTextView", "lifeStop: ");
        stopped = true;
        refreshTimer();
    }

    public void setEndListener(EndListener endListener) {
    }

    protected TimerTextView() {
        super(null);
    }

    public interface EndListener {

    }
}
