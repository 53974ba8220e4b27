/*
 * Performs one HTTPS GET. execute appends the URL-encoded params as a query string and opens an
 * HttpsURLConnection with 10-second connect and read timeouts. It then applies the headers
 * collected through addHeader and returns the status code with the body read as UTF-8 text.
 * Headers must be added before execute, because execute reads the header map once while it sets up
 * the connection. The stream is closed and the connection disconnected in a finally block, so a
 * failing request still releases both.
 */
package net.jalvovia;

import logging.AppLogger;

import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {
    private final String url;
    /**
     * Query parameters as String keys and String values; a null value is sent as an empty value
     * after the equals sign.
     */
    private final Map params;
    private final Map headers;

    public HttpGetRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap();
    }

    /**
     * Joins entries as key=value with & and encodes only the values as UTF-8 form data, so {q: "a
     * b"} gives q=a+b. Keys go in as given, order follows the map's iteration, and an empty map
     * gives an empty string.
     */
    private String buildQuery(Map queryParams) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        Iterator iterator = queryParams.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "";
        }
        Map.Entry first = (Map.Entry)iterator.next();
        query.append((String)first.getKey()).append("=");
        query.append(first.getValue() != null ? URLEncoder.encode((String)first.getValue(), "UTF-8") : "");

        Map.Entry entry;
        while(iterator.hasNext()) {
            entry = (Map.Entry)iterator.next();
            query.append("&").append((String)entry.getKey());
            query.append("=").append(entry.getValue() != null ? URLEncoder.encode((String)entry.getValue(), "UTF-8") : "");
        }

        return query.toString();
    }

    private String appendQuery(String baseUrl, Map queryParams) throws UnsupportedEncodingException {
        String query = this.buildQuery(queryParams);
        if (query.isEmpty()) {
            return baseUrl;
        } else if (baseUrl.contains("?")) {
            return baseUrl + (!baseUrl.endsWith("&") ? "&" + query : query);
        } else {
            return baseUrl + "?" + query;
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 8192-char chunks; execute closes the stream, not this
     * method.
     */
    private String readStream(InputStream stream) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        char[] buffer = new char[8192];
        StringBuilder builder = new StringBuilder();

        int read;
        while((read = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, read);
        }

        return builder.toString();
    }

    public HttpResponse2 execute() throws IOException {
        CrashlyticsWorkers.d();
        String body = null;
        InputStream stream = null;
        HttpsURLConnection connection = null;

        int responseCode;
        try {
            String requestUrl = this.appendQuery(this.url, this.params);
            AppLogger.getLogger().i("GET Request URL: " + requestUrl);
            // The cast requires an https URL, since a plain http URL does not open an
            // HttpsURLConnection.
            connection = (HttpsURLConnection)(new URL(requestUrl)).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            Iterator iterator = this.headers.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry header = (Map.Entry)iterator.next();
                connection.addRequestProperty((String)header.getKey(), (String)header.getValue());
            }

            connection.connect();
            responseCode = connection.getResponseCode();
            stream = connection.getInputStream();
            if (stream != null) {
                body = this.readStream(stream);
            }
        } finally {
            if (stream != null) {
                stream.close();
            }

            if (connection != null) {
                connection.disconnect();
            }

        }

        return new HttpResponse2(responseCode, body);
    }

    /**
     * A repeated name replaces the earlier value; returns this so calls can be chained.
     */
    public HttpGetRequest addHeader(String name, String value) {
        this.headers.put(name, value);
        return this;
    }
}
