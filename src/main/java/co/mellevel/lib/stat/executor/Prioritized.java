/*
 * Contract for objects that report an integer priority through getPriority.
 */
package co.mellevel.lib.stat.executor;

public interface Prioritized {
    int getPriority();
}
