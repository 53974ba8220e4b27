package app.api;

import static app.vpn.UrlEngineProbe.useServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import app.api2.MainApiDelegate;
import app.api2.ReportApiDelegate;
import app.api2.RewardApiDelegate;

import app.vpn.UrlEngine;

import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.Http422Exception;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * The signed API through UrlEngine's proxy pool, against loopback stand-in API servers.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseApiServiceDelegateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusQueryMovesToTheNextProxyOn502() throws Exception {
        ConcurrentLinkedQueue<ApiServer.Refusal> refusals = new ConcurrentLinkedQueue<>();
        try (ApiServer first = new ApiServer(context, refusals);
             ApiServer second = new ApiServer(context, refusals)) {
            first.refuseNext(502, "");
            useServers(context, "/mms/account/v2/status", first, second);

            String result = MainApiDelegate.queryStatus(context, "{\"user_id\":42}");

            assertEquals(42, new JSONObject(result).getInt("user_id"));
            assertEquals("each proxy was tried once", 1, first.calls.size());
            assertEquals(1, second.calls.size());
            assertEquals(42, new JSONObject(first.calls.get(0).body()).getInt("user_id"));
        }
    }

    @Test
    public void unreachableProxyMovesToTheNext() throws Exception {
        try (ApiServer gone = new ApiServer(context);
             ApiServer live = new ApiServer(context)) {
            String path = "/mms/report/v2/ping";
            useServers(context, path, gone, live);
            String goneUrl = gone.url();
            gone.close();
            for (int i = 0; i < 50 && !goneUrl.equals(UrlEngine.getApiProxy(context, path).getProxy()); i++) {
                UrlEngine.advanceProxyIndex();
            }
            assertEquals("the closed proxy comes first", goneUrl, UrlEngine.getApiProxy(context, path).getProxy());

            assertEquals("{}", ReportApiDelegate.sendPingResult(context, "{}"));
            assertEquals(1, live.calls.size());
        }
    }

    @Test
    public void refusalCodesRaiseTheirExceptions() throws Exception {
        try (ApiServer server = new ApiServer(context)) {
            server.refuseNext(461, "");
            server.refuseNext(422, "{\"code\":1}");
            useServers(context, "/mms/serverlist/v2/servers_list", server);

            assertThrows(AuthorizeException.class, () -> MainApiDelegate.getServers(context, "{}"));
            Http422Exception refused = assertThrows(Http422Exception.class, () -> MainApiDelegate.getServers(context, "{}"));
            assertEquals("{\"code\":1}", refused.getMessage());
        }
    }

    @Test
    public void givesUpAfterTwoProxies() throws Exception {
        ConcurrentLinkedQueue<ApiServer.Refusal> refusals = new ConcurrentLinkedQueue<>();
        try (ApiServer first = new ApiServer(context, refusals);
             ApiServer second = new ApiServer(context, refusals)) {
            for (int i = 0; i < 3; i++) first.refuseNext(404, "");
            useServers(context, "/mms/account/v2/traffic", first, second);

            assertNull(MainApiDelegate.queryTraffic(context, "{}"));
            assertEquals(2, first.calls.size() + second.calls.size());
        }
    }

    @Test
    public void otherErrorCodesGiveNullWithoutRetry() throws Exception {
        try (ApiServer server = new ApiServer(context)) {
            server.refuseNext(500, "");
            useServers(context, "/mms/reward/v2/rewards", server);

            assertNull(RewardApiDelegate.verifyRewards(context, "{}"));
            assertEquals(1, server.calls.size());
        }
    }

    @Test
    public void largeBodiesAreGzippedBeforeEncryption() throws Exception {
        try (ApiServer server = new ApiServer(context)) {
            useServers(context, "/mms/report/v2/connection", server);
            StringBuilder big = new StringBuilder("{\"log\":\"");
            for (int i = 0; i < 600; i++) big.append('x');
            big.append("\"}");

            ReportApiDelegate.sendConnectionLog(context, big.toString());

            assertEquals("gzip", server.calls.get(0).headers().getFirst("X-Content-Encoding"));
            assertEquals(big.toString(), server.calls.get(0).body());
        }
    }
}
