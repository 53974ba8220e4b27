/*
 * Base for network fetch tasks: a subclass runs its request from start() and passes the HTTP
 * status and body to handleResponse, which routes the result to the FetchCallback. Both report
 * methods hand the callback to the callback executor, so listeners run there rather than on the
 * thread doing the fetch.
 */
package app.fetch;

import android.content.Context;

import app.concurrent.AppExecutors;

public abstract class BaseFetchTask {
    final AppExecutors executor;
    protected final Context context;
    final String url;
    private final FetchCallback callback;

    BaseFetchTask(Context context, String url, FetchCallback callback, AppExecutors executor) {
        this.context = context;
        this.url = url;
        this.callback = callback;
        this.executor = executor;
    }

    /**
     * errCode is an HTTP status, or -1 when a subclass failed without one; it is final so the
     * anonymous runnable can capture it.
     */
    final void reportError(final int errCode) {
        this.executor.callbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BaseFetchTask.this.callback.onError(BaseFetchTask.this.url, errCode);
            }
        });
    }

    final void reportSuccess(final byte[] resp) {
        this.executor.callbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BaseFetchTask.this.callback.onSuccess(BaseFetchTask.this.url, resp);
            }
        });
    }

    /**
     * Reports success for status 200, otherwise reports the status as an error.
     */
    final void handleResponse(int statusCode, byte[] resp) {
        // Only exactly 200 counts as success; any other code, including -1, goes to onError and
        // resp is dropped.
        if (statusCode == 200) {
            this.reportSuccess(resp);
        } else {
            this.reportError(statusCode);
        }
    }

    public abstract void start();
}
