package app.api;

import static app.api.StandInApiServer.addToPool;
import static app.api.StandInApiServer.encrypted;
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

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed API through UrlEngine's proxy pool, against loopback stand-in API servers.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseApiServiceDelegateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusQueryMovesToTheNextProxyOn502() throws Exception {
        ConcurrentLinkedQueue<MockResponse> answers = new ConcurrentLinkedQueue<>();
        answers.add(new MockResponse().setResponseCode(502));
        answers.add(encrypted(context, "{\"user_id\":42,\"vip\":false}"));
        try (StandInApiServer first = new StandInApiServer(context, answers);
             StandInApiServer second = new StandInApiServer(context, answers)) {
            addToPool(context, "/mms/account/v2/status", first, second);

            String result = MainApiDelegate.queryStatus(context, "{\"user_id\":42}");

            assertEquals(42, new JSONObject(result).getInt("user_id"));
            assertEquals("each proxy was tried once", 1, first.apiCalls.get());
            assertEquals(1, second.apiCalls.get());
            assertEquals(42, new JSONObject(first.bodies.get(0)).getInt("user_id"));
        }
    }

    @Test
    public void unreachableProxyMovesToTheNext() throws Exception {
        ConcurrentLinkedQueue<MockResponse> answers = new ConcurrentLinkedQueue<>();
        answers.add(new MockResponse().setBody("ok"));
        try (StandInApiServer gone = new StandInApiServer(context, answers);
             StandInApiServer live = new StandInApiServer(context, answers)) {
            String path = "/mms/report/v2/ping";
            addToPool(context, path, gone, live);
            String goneUrl = gone.url();
            gone.close();
            for (int i = 0; i < 50 && !goneUrl.equals(UrlEngine.getApiProxy(context, path).getProxy()); i++) {
                UrlEngine.advanceProxyIndex();
            }
            assertEquals("the closed proxy comes first", goneUrl, UrlEngine.getApiProxy(context, path).getProxy());

            assertEquals("ok", ReportApiDelegate.sendPingResult(context, "{}"));
            assertEquals(1, live.apiCalls.get());
        }
    }

    @Test
    public void refusalCodesRaiseTheirExceptions() throws Exception {
        ConcurrentLinkedQueue<MockResponse> answers = new ConcurrentLinkedQueue<>();
        answers.add(new MockResponse().setResponseCode(461));
        answers.add(new MockResponse().setResponseCode(422).setBody("{\"code\":1}"));
        try (StandInApiServer server = new StandInApiServer(context, answers)) {
            addToPool(context, "/mms/serverlist/v2/servers_list", server);

            assertThrows(AuthorizeException.class, () -> MainApiDelegate.getServers(context, "{}"));
            Http422Exception refused = assertThrows(Http422Exception.class, () -> MainApiDelegate.getServers(context, "{}"));
            assertEquals("{\"code\":1}", refused.getMessage());
        }
    }

    @Test
    public void givesUpAfterTwoProxies() throws Exception {
        ConcurrentLinkedQueue<MockResponse> answers = new ConcurrentLinkedQueue<>();
        for (int i = 0; i < 3; i++) answers.add(new MockResponse().setResponseCode(404));
        try (StandInApiServer first = new StandInApiServer(context, answers);
             StandInApiServer second = new StandInApiServer(context, answers)) {
            addToPool(context, "/mms/account/v2/traffic", first, second);

            assertNull(MainApiDelegate.queryTraffic(context, "{}"));
            assertEquals(2, first.apiCalls.get() + second.apiCalls.get());
        }
    }

    @Test
    public void otherErrorCodesGiveNullWithoutRetry() throws Exception {
        ConcurrentLinkedQueue<MockResponse> answers = new ConcurrentLinkedQueue<>();
        answers.add(new MockResponse().setResponseCode(500));
        answers.add(new MockResponse().setBody("{}"));
        try (StandInApiServer server = new StandInApiServer(context, answers)) {
            addToPool(context, "/mms/reward/v2/rewards", server);

            assertNull(RewardApiDelegate.verifyRewards(context, "{}"));
            assertEquals(1, server.apiCalls.get());
        }
    }

    @Test
    public void largeBodiesAreGzippedBeforeEncryption() throws Exception {
        ConcurrentLinkedQueue<MockResponse> answers = new ConcurrentLinkedQueue<>();
        answers.add(new MockResponse().setBody("ok"));
        try (StandInApiServer server = new StandInApiServer(context, answers)) {
            addToPool(context, "/mms/report/v2/connection", server);
            StringBuilder big = new StringBuilder("{\"log\":\"");
            for (int i = 0; i < 600; i++) big.append('x');
            big.append("\"}");

            ReportApiDelegate.sendConnectionLog(context, big.toString());

            assertEquals("gzip", server.calls.get(0).getHeader("X-Content-Encoding"));
            assertEquals(big.toString(), server.bodies.get(0));
        }
    }
}
