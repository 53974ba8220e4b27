/*
 * Runs a plain GET on the network executor with API headers, a forced network fetch and 20-second
 * connect and read timeouts, then reports through the base class. A successful response with a
 * body is reported as 200 with its bytes. Any other response reports its own status code with no
 * body. Any exception is logged, passed to DeviceInfo.reportError and reported as -1.
 */
package app.fetch;

import app.concurrent.AppExecutors;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.VpnHelper;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpGetFetcher extends BaseFetchTask {
    /**
     * Static entry point called by the runnable in start(), so fetchFromNetwork can stay private.
     */
    static void runFetch(final HttpGetFetcher task) {
        task.fetchFromNetwork();
    }

    private void fetchFromNetwork() {
        final String TAG = "DNSG-JFetN";
        Logger.info(TAG, "fetch from: %s", this.url);
        try {
            Map<String, String> headers = VpnHelper.buildApiHeaders(this.context);
            OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .build();
            Request.Builder requestBuilder = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(this.url);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader((String) entry.getKey(), (String) entry.getValue());
            }
            Response response = client.newCall(requestBuilder.build()).execute();

            if (response.isSuccessful() && response.body() != null) {
                byte[] respBytes = response.body().bytes();
                // Any 2xx is passed on as 200 so handleResponse takes the success path; a 201 with
                // a body, for example, still reaches onSuccess.
                this.handleResponse(200, respBytes);
                Logger.info(TAG, "Recv success from: %s", this.url);
            } else {
                this.handleResponse(response.code(), null);
                Logger.warn(TAG, "Recv %d from %s", response.code(), this.url);
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e, "Recv error from %s: %s", this.url, e.getMessage());
            DeviceInfo.reportError(e);
            this.handleResponse(-1, null);
        }
    }

    HttpGetFetcher(Context context, String url, FetchCallback callback, AppExecutors executor) {
        super(context, url, callback, executor);
    }

    @Override
    public void start() {
        this.executor.networkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpGetFetcher.runFetch(HttpGetFetcher.this);
            }
        });
    }
}
