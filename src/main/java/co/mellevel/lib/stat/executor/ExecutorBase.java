/*
 * Empty abstract base type for executors; it declares no members.
 */
package co.mellevel.lib.stat.executor;

public abstract class ExecutorBase {
}
