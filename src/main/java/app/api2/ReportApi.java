/*
 * Declares the Retrofit POST endpoints for reporting: push token updates, connection logs, ping
 * results, diagnose events, proxy summaries and analytics events, each taking a header map and a
 * raw string body and returning the raw string response.
 */
package app.api2;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface ReportApi {
    @POST("/mms/account/v2/firebase/push/token/update")
    Call<String> reportFirebaseToken(@HeaderMap Map<String, String> headers, @Body String params);

    @POST("/mms/report/v2/connection")
    Call<String> sendConnectionLog(@HeaderMap Map<String, String> headers, @Body String params);

    @POST("/mms/report/v2/ping")
    Call<String> sendPingResult(@HeaderMap Map<String, String> headers, @Body String params);

    @POST("/mms/report/v2/diagnose/event")
    Call<String> sendDiagnoseEvent(@HeaderMap Map<String, String> headers, @Body String diagnose);

    @POST("/mms/report/v2/proxy/summary")
    Call<String> sendProxySummary(@HeaderMap Map<String, String> headers, @Body String summary);

    /**
     * ReportApiDelegate sends both sendBypassPackage and reportEvent traffic through this one
     * endpoint.
     */
    @POST("/mms/analytics/v2/events")
    Call<String> sendAnalyticsEvents(@HeaderMap Map<String, String> headers, @Body String body);
}
