/*
 * Static helpers that send reward requests through BaseApiServiceDelegate with an anonymous
 * RewardServiceProvider mapping to the matching RewardApi method.
 */
package app.api2;

import app.api.AbstractApiCallFactory;
import app.api.BaseApiServiceDelegate;
import app.util.Logger;

import android.content.Context;

import java.util.Map;

import retrofit2.Call;

public abstract class RewardApiDelegate {
    /**
     * Exceptions from postRequest propagate to the caller.
     */
    public static String verifyRewards(Context context, String params) {
        return BaseApiServiceDelegate.postRequest(context, "verify_rewards", "/mms/reward/v2/rewards", params, new RewardServiceProvider() {
            @Override
            public Call invokeCall(RewardApi apiService, Map<String, String> heders, String body) {
                return apiService.verifyRewards(heders, body);
            }
        });
    }

    /**
     * Logs any exception and returns null, so callers cannot tell a failure from a null response.
     */
    public static String claimRewardedVideo(Context context, String params) {
        try {
            return BaseApiServiceDelegate.postRequest(context, "video_claim", "/mms/invitation/v2/event/video/claim", params, new RewardServiceProvider() {
                @Override
                public Call invokeCall(RewardApi apiService, Map<String, String> header, String body) {
                    return apiService.claimVideoReward(header, body);
                }
            });
        } catch (Exception e) {
            Logger.error("RewardApiServiceDelegate", "getRewardedVideo, Exception" + e.getMessage());
        }

        return null;
    }

    /**
     * Binds AbstractApiCallFactory to RewardApi; the anonymous subclasses supply only invokeCall.
     */
    private static abstract class RewardServiceProvider extends AbstractApiCallFactory<RewardApi> {
        @Override
        public Class getApiClass() {
            return RewardApi.class;
        }
    }
}
