package api;

import android.content.Context;

import app.api.AbstractApiCallFactory;
import app.api.BaseApiServiceDelegate;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * Server verification of a store order: posts the signed order body and returns the server's answer
 * (JSON with "code" and, on success, the VIP "data"), or null when no answer came.
 */
public abstract class OrderVerifyApi {
    private static final String PATH = "/mms/order/v2/verify";

    public interface OrderApi {
        @POST(PATH)
        Call<String> verifyOrder(@HeaderMap Map<String, String> headers, @Body String body);
    }

    /**
     * Exceptions are not caught here; the order verifiers catch them.
     */
    public static String verifyOrder(Context context, String params) {
        return BaseApiServiceDelegate.postRequest(context, "verify_order", PATH, params, new AbstractApiCallFactory<OrderApi>() {
            @Override
            public Class getApiClass() {
                return OrderApi.class;
            }

            @Override
            public Call invokeCall(OrderApi apiService, Map<String, String> headers, String body) {
                return apiService.verifyOrder(headers, body);
            }
        });
    }
}
