package co.mellevel.lib.account.oauth.net.request;

import static app.vpn.UrlEngineProbe.useServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import account.AccountStore;

import co.mellevel.lib.account.oauth.core.Device;
import co.mellevel.lib.account.oauth.core.OauthException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** One stand-in server for both calls: the pool keeps every server added for the path. */
    @Test
    public void bindingQuerySavesTheTokenAndPastTheDeviceLimitYields10204() throws Exception {
        String errors = new JSONObject("{\"product_id\":\"vip_month\",\"max_bind\":2,"
                + "\"devices\":[{\"user_id\":7,\"app_type\":150,\"device_name\":\"Pixel\"}]}").toString();
        String refusal = new JSONObject().put("code", 10204).put("message", "device limit")
                .put("errors", errors).toString();
        try (ApiServer server = new ApiServer(context)) {
            useServers(context, "/mms/account/v2/binding", server);

            String result = AuthRequests.queryBinding(context, "{\"user_id\":42}");

            assertEquals(42, new JSONObject(result).getJSONArray("devices").getJSONObject(0).getInt("user_id"));
            assertEquals("oauth-42", AccountStore.getInstance(context).getOauthToken());
            server.refuseNext(403, refusal);

            OauthException refused = assertThrows(OauthException.class,
                    () -> AuthRequests.queryBinding(context, "{\"user_id\":42}"));

            assertEquals(10204, refused.getCode());
            assertEquals("device limit", refused.getMessage());
            assertEquals("oauth-42", server.calls.get(1).headers().getFirst("X-OAuth-Token"));
            assertEquals(2, AccountStore.maxBind);
            assertEquals("vip_month", AccountStore.productId);
            Device device = (Device) AccountStore.deviceList.get(0);
            assertEquals(7, device.userId);
            assertEquals("Android", device.deviceModel);
        }
    }
}
