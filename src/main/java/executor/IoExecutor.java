package executor;

import java.util.concurrent.Executor;

/**
 * Executor for disk work (reading, verifying and saving config files).
 */
public interface IoExecutor extends Executor {
}
