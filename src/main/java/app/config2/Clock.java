package app.config2;

/** An interface which exposes a clock to serve the current system time in milliseconds. */
public interface Clock {
    /**
     * Get the current system time in milliseconds.
     *
     * @return Current system time in milliseconds (Epoch time).
     */
    long getTimeMillis();
}
