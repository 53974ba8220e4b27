/*
 * Declares reward endpoints: a GET of a URL given at call time, and POSTs for reward verification
 * and video reward claims that take a header map and raw string body.
 */
package app.api2;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface RewardApi {
    @GET
    Call<String> fetchUrl(@Url String url);

    @POST("/mms/reward/v2/rewards")
    Call<String> verifyRewards(@HeaderMap Map<String, String> headers, @Body String value);

    @POST("/mms/invitation/v2/event/video/claim")
    Call<String> claimVideoReward(@HeaderMap Map<String, String> headers, @Body String adEvent);
}
