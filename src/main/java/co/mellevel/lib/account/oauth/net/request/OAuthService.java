/*
 * Declares the account OAuth endpoints as a Retrofit interface. Every method sends a caller-built
 * String body and caller-supplied headers as a POST to a fixed path. Each returns a Call<String>
 * that has not yet run, so the caller chooses whether to execute it at once or enqueue it. The
 * interface is package-private, so only code in this package can create these calls.
 */
package co.mellevel.lib.account.oauth.net.request;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

interface OAuthService {
    /**
     * Each path starts with a slash, so Retrofit resolves it against the host of the base URL and
     * drops any path segment the base URL carries.
     */
    @POST("/mms/account/v2/binding")
    Call<String> bind(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/unbind")
    Call<String> unbind(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/account_check")
    Call<String> checkAccount(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/login")
    Call<String> login(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/signup")
    Call<String> signUp(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/reset_password")
    Call<String> resetPassword(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/verification/validate")
    Call<String> validateVerification(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/verification/request")
    Call<String> requestVerification(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/disposal")
    Call<String> dispose(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/status")
    Call<String> checkStatus(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * Bodies and responses are raw strings, so callers do their own serialization and parsing. The
     * Retrofit instance needs converters that accept String in both directions.
     */
    @POST("/mms/account/v2/oauth/session")
    Call<String> session(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/logout")
    Call<String> logout(@HeaderMap Map<String, String> headers, @Body String body);
}
