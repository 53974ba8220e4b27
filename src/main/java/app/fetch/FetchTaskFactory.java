/*
 * Binds a context, config and executors once, so callers create fetch tasks from a type and URL
 * only.
 */
package app.fetch;

import android.content.Context;

import app.concurrent.AppExecutors;

public class FetchTaskFactory {
    private final Context context;
    private final FetchConfig config;
    private final AppExecutors executor;


    public FetchTaskFactory(Context context, FetchConfig config, AppExecutors executor) {
        this.context = context;
        this.config = config;
        this.executor = executor;
    }

    /**
     * Type 0 gives a GET fetcher and 1 a signed POST; other types throw. The returned task is not
     * started yet.
     */
    public BaseFetchTask createFetcher(int type, String url, FetchCallback callback) {
        return FetchTasks.create(this.context, this.config, type, url, this.executor, callback);
    }
}
