package app.http;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ssl.SslActual;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * OkHttp clients for the API proxies. A proxy's cert is "ignore" (any certificate), "ca" or empty
 * (the system CAs), or the name of an asset holding the PEM certificate the proxy must present.
 */
public final class HttpClientFactory {
    private static final Map<String, OkHttpClient> clients = new ConcurrentHashMap<>();
    private static volatile OkHttpClient defaultClient;

    private HttpClientFactory() {
    }

    public static OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            synchronized (HttpClientFactory.class) {
                if (defaultClient == null) {
                    defaultClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(15, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return defaultClient;
    }

    public static OkHttpClient createClient(Context context, String cert) {
        if (TextUtils.isEmpty(cert) || "ca".equals(cert)) {
            return getDefaultClient();
        }
        OkHttpClient client = clients.get(cert);
        if (client != null) return client;
        try {
            X509TrustManager trustManager = "ignore".equals(cert)
                    ? new TrustAllManager()
                    : pinnedTrustManager(SslActual.getHttpsCertContent(context, cert));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            client = getDefaultClient().newBuilder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (Exception e) {
            // An unreadable certificate leaves the proxy on the system CAs.
            return getDefaultClient();
        }
        clients.put(cert, client);
        return client;
    }

    private static X509TrustManager pinnedTrustManager(String pem) throws Exception {
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("proxy", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    private static final class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
