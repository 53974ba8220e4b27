package co.mellevel.lib.stat.executor;

/**
 * Task priorities; callers return the ordinal from {@link Prioritized#getPriority()}, so a lower
 * ordinal runs first.
 */
public enum Priority {
    HIGH,
    NORMAL,
    LOW
}
