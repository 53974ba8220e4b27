// Stand-in for Google Play services' TaskCompletionSource (com.google.android.gms:play-services-tasks):
// a task that a producer completes later with a result or an exception.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final SourceTask<TResult> task = new SourceTask<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }

    private static final class SourceTask<T> extends Task<T> {
        private volatile boolean complete;
        private T result;
        private Exception exception;

        void complete(T value, Exception e) {
            synchronized (this) {
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                result = value;
                exception = e;
                complete = true;
            }
            notifyCompleted();
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        public boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public T getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }
    }
}
