/*
 * Holds an HTTP reply's status code, message and body, kept from shrinking by @Keep.
 */
package co.mellevel.lib.model;

import androidx.annotation.Keep;

@Keep
public class HttpResponse {

    public int code;

    public String msg;

    public String body;

    /**
     * True only for codes 200 through 299: 204 passes, 304 fails.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", body=" + body +
                '}';
    }
}
