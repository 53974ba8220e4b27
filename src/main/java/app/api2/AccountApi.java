/*
 * Declares the Retrofit POST endpoints for account activation, status, traffic, the server list
 * and config files; each takes a header map and a raw string body and returns the raw string
 * response.
 */
package app.api2;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface AccountApi {

    @POST("/mms/compatible/account/v2/activate")
    Call<String> activateCompatible(@HeaderMap Map<String, String> headers, @Body String params);

    @POST("/mms/account/v2/activate")
    Call<String> activateUser(@HeaderMap Map<String, String> headers, @Body String params);

    @POST("/mms/account/v2/status")
    Call<String> queryStatus(@HeaderMap Map<String, String> headers, @Body String params);

    @POST("/mms/account/v2/traffic")
    Call<String> queryTraffic(@HeaderMap Map<String, String> headers, @Body String params);

    @POST("/mms/serverlist/v2/servers_list")
    Call<String> getServers(@HeaderMap Map<String, String> headers, @Body String params);

    @POST
    Call<String> getConfig(@Url String path, @HeaderMap Map<String, String> headers, @Body String params);
}
