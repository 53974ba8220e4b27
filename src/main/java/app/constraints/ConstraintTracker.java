package app.constraints;

import android.content.Context;

import androidx.work.k_2;

import listener.ConstraintListener;

import executor.AppExecutors;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks a piece of device state and notifies the registered listeners when it changes.
 */
public abstract class ConstraintTracker<T> {

    private static final String LOG_TAG = k_2.f("ConstraintTracker");

    protected final AppExecutors taskExecutor;
    protected final Context context;
    private final Object lock = new Object();
    private final Set<ConstraintListener<T>> listeners = new LinkedHashSet<>();
    T state;

    ConstraintTracker(Context context, AppExecutors taskExecutor) {
        this.context = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    /**
     * Called to start up this {@link ConstraintTracker}, when there are one or more observers
     * listening for state changes.
     */
    public abstract void startTracking();

    /**
     * Called to tear down this {@link ConstraintTracker}, when there are no more observers listening for
     * state changes.
     */
    public abstract void stopTracking();

    /**
     * Needs to compute the {@link ConstraintTracker}'s initial tracking state that will be delivered
     * immediately to new listeners.
     *
     * @return The {@link ConstraintTracker}'s initial tracking state
     */
    public abstract T computeInitialState();

    /**
     * Adds a new a callback for state changes observed by this {@link ConstraintTracker}.
     *
     * @param listener The new callback
     */
    public void addListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // Adding a listener that is already registered does nothing, so it never gets a second
            // initial callback.
            if (listeners.add(listener)) {
                // The first listener computes the initial state before tracking starts, so any
                // later setState compares against a real value.
                if (listeners.size() == 1) {
                    state = computeInitialState();
                    k_2.c().a(
                            LOG_TAG, String.format("%s: initial state = %s", getClass().getSimpleName(), state));
                    startTracking();
                }
                // Each new listener gets the current state at once, on the calling thread and
                // under the lock.
                listener.onConstraintChanged(state);
            }
        }
    }

    /**
     * Removes an existing a callback for state changes observed by this {@link ConstraintTracker}.
     *
     * @param listener The callback to remove
     */
    public void removeListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // Tracking stops only when the last registered listener is removed; removing an
            // unknown listener changes nothing.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    /**
     * Dispatches changes in the state tracked by this {@link ConstraintTracker} to all listeners.
     *
     * @param newState The new state
     */
    public void setState(final T newState) {
        synchronized (lock) {
            // Null-safe equality check; an equal state returns early, so listeners are not called
            // and nothing is queued.
            if (state == newState || (state != null && state.equals(newState))) {
                // The new state is the same
                return;
            }
            state = newState;
            // The snapshot lets listeners added or removed after this point leave this dispatch
            // unaffected.
            final List<ConstraintListener<T>> listenersCopy = new ArrayList<>(listeners);
            // Listeners are called on the main executor, outside the lock, in the order they were
            // registered.
            taskExecutor.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    for (ConstraintListener<T> listener : listenersCopy) {
                        listener.onConstraintChanged(state);
                    }
                }
            });
        }
    }
}
