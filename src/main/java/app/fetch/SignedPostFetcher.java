/*
 * Sends a signed POST on the network executor and reports the result through the base class.
 * postSigned reads the cipher key, runs a fixed empty JSON object through CryptoUtils with that
 * key as the body, and adds the MD5 of the plaintext and the base headers. It decrypts the
 * response body when the server sets X-Response-Digest. fetchSigned turns returned bytes into a
 * 200 success and a null result or any exception into -1, so on failure the callback only gets -1.
 */
package app.fetch;

import app.concurrent.AppExecutors;
import app.http.HttpClientFactory;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.CryptoUtils;
import app.vpn.VpnHelper;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.EncryptionException;
import co.mellevel.lib.openvpn.NativeUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SignedPostFetcher extends BaseFetchTask {
    static void runFetch(final SignedPostFetcher task) {
        task.fetchSigned();
    }

    /**
     * Returns the response bytes, decrypted when flagged. Throws EncryptionException when the key,
     * body or digest comes back empty, AuthorizeException on 401 or 403, and IOException on
     * transport or other HTTP failures.
     */
    private byte[] postSigned(Context context, String url) throws AuthorizeException, IOException {
        Context app = context.getApplicationContext();
        String apiCipherKey = NativeUtils.getApiCipherKey(app);
        // Without a key the body cannot be encrypted, so the request stops before any network
        // call.
        if (TextUtils.isEmpty(apiCipherKey)) {
            throw new EncryptionException("signature miss!");
        }

        // The payload is always "{}"; the digest below is taken over this plaintext, not over the
        // encrypted body.
        String JsonString = "{}";
        String body = CryptoUtils.encryptStringToBase64(JsonString, apiCipherKey);
        if (body == null || body.isEmpty()) {
            throw new EncryptionException("body encryption failed.");
        }
        String digest = CryptoUtils.md5Hex(JsonString);
        if (digest == null || digest.isEmpty()) {
            throw new EncryptionException("body sign failed.");
        }

        // Each request passes a new random number from 0 to 99999999, as a string, to
        // buildBaseHeaders.
        Map<String, String> headers = VpnHelper.buildBaseHeaders(this.context, String.valueOf((new Random()).nextInt(100000000)));
        headers.put("X-Request-Digest", digest);
        Response response;
        try {
            OkHttpClient client = HttpClientFactory.createClient(app, "ignore");
            Request.Builder builder = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            builder.post(RequestBody.create(MediaType.parse("application/json"), body));
            response = client.newCall(builder.build()).execute();
        } catch (Exception ex) {
            // Any failure while building or executing the call is rethrown as an IOException with
            // a fixed message; the cause goes only to DeviceInfo.
            DeviceInfo.reportError(ex);
            throw new IOException("okhttp error");
        }

        if (response.isSuccessful()) {
            if (response.body() != null) {
                byte[] bytes;
                // an encrypted response is marked by the digest header
                if (!TextUtils.isEmpty(response.headers().get("X-Response-Digest"))) {
                    // The body is read once as a string and decrypted with the same key; an OkHttp
                    // body can be consumed only once, so this path never also reads the raw bytes.
                    byte[] decryptedBytes = CryptoUtils.decryptBase64ToBytes(null, response.body().string(), apiCipherKey);
                    return decryptedBytes;
                }

                bytes = response.body().bytes();
                return bytes;
            }
        } else if (response.code() == 401 || response.code() == 403) {
            Logger.error("DNSG-JFetV", "unauthorized %d", response.code());
            throw new AuthorizeException("unauthorized");
        } else {
            Logger.error("DNSG-JFetV", "connection error: %d", response.code());
            throw new IOException("connection error:" + response.code() + "//" + response.message());
        }
        // Reached only for a successful response with a null body; fetchSigned reports that as -1.
        return null;
    }

    private void fetchSigned() {
        final String TAG = "DNSG-JFetV";
        Logger.info(TAG, "fetch from: %s", this.url);
        try {
            byte[] respBytes = postSigned(this.context, this.url);
            // A null result, such as a success with no body, is reported as -1 rather than
            // success.
            if (respBytes != null) {
                this.handleResponse(200, respBytes);
                Logger.info(TAG, "Recv success from %s:", this.url);
            } else {
                this.handleResponse(-1, null);
                Logger.warn(TAG, "Recv failed from %s:", this.url);
            }
        } catch (Exception e) {
            // Key, encryption, authorization and network failures all end here and are reported
            // alike as -1.
            Logger.errorWithThrowable(TAG, e, "Recv %d from %s: %s", -1, this.url, e.getMessage());
            this.handleResponse(-1, null);
        }
    }

    SignedPostFetcher(Context context, String url, FetchCallback callback, AppExecutors executor) {
        super(context, url, callback, executor);
    }

    @Override
    public void start() {
        this.executor.networkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SignedPostFetcher.runFetch(SignedPostFetcher.this);
            }
        });
    }
}
