/*
 * Chains tasks: start() runs execute with this task's callback, and complete(), which fires only
 * once, calls onComplete, which runs the next task's execute when getNextTask() returns one.
 */
package co.mellevel.lib.proxy.core;

/**
 * 代理任务基类
 */
public abstract class ProxyTask {

    private volatile boolean completed;
    protected final CompleteCallback callback = new CompleteCallback() {
        @Override
        public void onComplete() {
            if (getNextTask() != null) {
                getNextTask().execute(callback);
            }
        }
    };

    public interface CompleteCallback {
        void onComplete();
    }

    public abstract ProxyTask getNextTask();

    public void start() {
        execute(callback);
    }

    protected abstract void execute(CompleteCallback callback);

    protected void complete() {
        if (completed) return;
        completed = true;
        callback.onComplete();
    }
}
