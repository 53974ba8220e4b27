/*
 * Interface for adding and removing AdListener2 listeners keyed by event class, optionally paired
 * with an Executor.
 */
package app.events;

import java.util.concurrent.Executor;

public interface ListenerRegistry {
    void addListener(Class<?> eventClass, AdListener2 listener);

    void addListener(Class<?> eventClass, Executor executor, AdListener2 listener);

    void removeListener(Class<?> eventClass, AdListener2 listener);
}
