/*
 * Maps a numeric type to a concrete fetcher: 0 to a plain GET, 1 to a signed POST.
 */
package app.fetch;

import android.content.Context;

import app.concurrent.AppExecutors;

public abstract class FetchTasks {
    public static BaseFetchTask create(Context context, FetchConfig config, int type, String url, AppExecutors executor, FetchCallback callback) {
        if (type == 0) {
            return new HttpGetFetcher(context, url, callback, executor);
        } else if (type == 1) {
            return new SignedPostFetcher(context, url, callback, executor);
        } else {
            // Any other type fails at once with an unchecked exception instead of returning null.
            throw new RuntimeException("unknown type");
        }
    }
}
