package app.api3;

import app.http.HttpClientFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts text bodies straight to a VPN server. The servers are reached by address and present
 * their own certificates, so any certificate is accepted (cert "ignore").
 */
public class ApiClient {
    private static final ApiClient instance = new ApiClient();
    private volatile long timeoutMs = 10_000L;

    public static ApiClient getInstance() {
        return instance;
    }

    public void setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public ApiResponse post(String url, Map<String, String> headers, String body) throws IOException {
        OkHttpClient client = HttpClientFactory.createClient(null, "ignore").newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body, JsonConverterFactory.getMediaType()));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) builder.header(header.getKey(), header.getValue());
        }
        Request request = builder.build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            return new ApiResponse(response.code(), response.message(), responseBody == null ? null : responseBody.string());
        }
    }
}
