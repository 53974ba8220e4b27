package net.jalvovia;

/**
 * Status code and body text of one HttpGetRequest.
 */
public class HttpResponse2 {
    final int code;
    final String body;

    public HttpResponse2(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
