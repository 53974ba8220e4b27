/*
 * Lazily created single Clock whose time is the system wall clock, in milliseconds since the
 * epoch.
 */
package app.clock;

public class DefaultClock implements Clock {
    private static DefaultClock instance;

    private DefaultClock() {}

    public static DefaultClock getInstance() {
        if (instance == null) {
            instance = new DefaultClock();
        }
        return instance;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
