/*
 * Robolectric tests for the networking code: the server config sync, server time retries, the
 * persistent polling queue and the Volley string requests. setUp nulls the singletons' static
 * instances and starts a JDK HttpServer on a free loopback port. Its /echo context answers with
 * the request method and the sorted, decoded query and form parameters, so each test can see
 * exactly what the library sent; tearDown stops it. Replies arrive on background threads, so
 * idleUntil keeps sleeping and draining the main looper until a test's condition holds.
 */
package com.brivania.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.brivania.core.manager.FYCUrlService;
import com.brivania.core.manager.FYCoreConfigManager;
import com.brivania.core.manager.FYServerConfigManager;
import com.brivania.core.model.FYCPollingQueueResponse;
import com.brivania.core.networkservice.FYNetErrorResponse;
import com.brivania.core.polling.FYCPollingQueue;
import com.brivania.core.polling.FYCPollingQueueTask;
import com.brivania.core.utils.FYDeviceInfo;
import com.brivania.core.utils.FYServerTime;
import com.brivania.core.volley.FYVolley;
import com.brivania.core.volley.toolbox.StringRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import stubserver.FyConfigApi;
import stubserver.StubServer;

/** Jobs B4, B5, B7 and B8: HTTP to the stand-in server (B4) or to a server this test runs on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FYNetworkJobsTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Reset so each test builds its config, URL service, server config and server time from
        // scratch.
        for (Class<?> c : new Class<?>[]{FYCoreConfigManager.class, FYCUrlService.class, FYServerConfigManager.class, FYServerTime.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", this::echo);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Answers "METHOD k=v&..." (query and form, sorted) with the status in param "code" (200 if none). */
    private void echo(HttpExchange exchange) throws IOException {
        // Example: a POST to /echo?code=404 with body "b=&x=1" is answered with status 404 and the
        // body "POST b=&code=404&x=1&".
        Map<String, String> params = params(exchange);
        StringBuilder body = new StringBuilder(exchange.getRequestMethod()).append(' ');
        for (Map.Entry<String, String> e : params.entrySet()) body.append(e.getKey()).append('=').append(e.getValue()).append('&');
        send(exchange, params.containsKey("code") ? Integer.parseInt(params.get("code")) : 200, body.toString());
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        // Reads the whole request body to end of stream before parsing.
        for (int b; (b = in.read()) >= 0; ) body.write(b);
        Map<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        // Query and body are joined with '&', so a body value replaces a query value with the same
        // key; empty pieces from a missing query or body are skipped.
        for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            if (pair.isEmpty()) continue;
            // The split limit of 2 keeps any further '=' in the value; a bare key maps to "".
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, so non-ASCII bodies are
        // sent whole.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the main looper (advancing its clock by step) until done, for at most about 20 s. */
    private static void idleUntil(Callable<Boolean> done, Duration step) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 2000 rounds of 10 ms give about 20 s; step also advances the looper's clock, so
        // delayed posts such as retries can run.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            Thread.sleep(10);
            main.idleFor(step);
        }
        // Fails the test if the condition never became true within the limit.
        assertTrue(done.call());
    }

    /** B4: a signed GET to the production URL (the stand-in server, whose clock runs an hour ahead); the server's
     *  time becomes the offset and its device list the log flag. */
    @Test
    public void serverConfigSyncsTimeAndDebugDevices() throws Exception {
        // The server starts with this app key, this device's UUID as a debug device and its clock
        // one hour ahead.
        StubServer.start();
        FyConfigApi.APP_KEYS.put("1001", "key");
        FyConfigApi.DEBUG_DEVICES.add(FYDeviceInfo.getDeviceUUID());
        FyConfigApi.clockOffset = 3600;
        FYCoreConfigManager config = FYCoreConfigManager.getInstance();
        config.setGameAppId("1001");
        config.setGameChannelId("store");
        config.setGameAppKey("key");
        // init() starts the signed config request; isReportLogIfNeed turns true once the reply
        // lists this device, which is why it serves as the wait condition.
        config.init();
        final FYServerConfigManager manager = FYServerConfigManager.getInstance();
        idleUntil(manager::isReportLogIfNeed, Duration.ZERO);
        long expected = System.currentTimeMillis() / 1000 + 3600;
        // The offset from the server's clock should make server time about now plus 3600 s, within
        // 2 s either way.
        assertTrue(manager.getServerTime(), Math.abs(Long.parseLong(manager.getServerTime()) - expected) <= 2);
        assertTrue(Math.abs(Double.parseDouble(manager.getServerAccurateTime()) - expected) <= 2);
        String startUpId = manager.getStartUpId();
        assertTrue(startUpId.matches("[0-9a-f]{32}"));
        // The startup id is made once and returned unchanged on later calls.
        assertEquals(startUpId, manager.getStartUpId());
        // "1" switches debug on; after the two later calls the flag reads "0" again.
        manager.setDebug("1");
        assertEquals("1", config.getDebug());
        manager.setDebug("yes");
        manager.setDebug("");
        assertEquals("0", config.getDebug());
    }

    /** B5: the time URL is a hidden (empty) string, so each try fails and the next one is set 5 s later. */
    @Test
    public void serverTimeRetriesWhenItsRequestFails() throws Exception {
        // The time request fails here, so each failure schedules the next try 5 s later.
        FYServerTime.getInstance().setServerTime();
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Moves the clock 5 s forward so the first scheduled retry runs.
        main.idleFor(Duration.ofSeconds(5));
        // Waits until the failed retry has queued its successor in the future, then checks that
        // the successor sits exactly 5000 ms ahead.
        idleUntil(() -> main.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis(), Duration.ZERO);
        assertEquals(5000, main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        // Without a server answer, the reported time stays within a second of the device clock in
        // milliseconds.
        assertTrue(Math.abs(FYServerTime.getInstance().getServerTime() - System.currentTimeMillis()) < 1000);
    }

    /** B7: tasks persist (encrypted with a password), go out one by one as POSTs, and follow next/retry. */
    @Test
    public void pollingQueueSendsPersistsAndRetries() throws Exception {
        final List<FYCPollingQueueResponse> responses = new ArrayList<>();
        final FYCPollingQueue[] queue = new FYCPollingQueue[1];
        // A 500 from t1 rewrites its code to 200 and asks for a retry after 2 s; any other reply
        // removes the task with next.
        FYCPollingQueue.FYCPollingQueueListener listener = response -> {
            responses.add(response);
            if (response.getHttpStatus() == 500) {
                queue[0].updateTask("t1", Collections.singletonMap("code", "200"));
                queue[0].retry(2);
            } else {
                queue[0].next(response.getTask().getTaskId());
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("code", "500");
        params.put("n", "中 1");
        // This first queue only stores the tasks; a second queue with the same name and password
        // reloads them below.
        FYCPollingQueue first = new FYCPollingQueue("q", "pw", listener);
        first.addTask(new FYCPollingQueueTask("t1", base + "/echo", params));
        first.addTask(new FYCPollingQueueTask("t2", "http://127.0.0.1:1/closed", new HashMap<String, String>()));
        // The task is stored under "q_t1"; the value being non-empty and free of "echo" shows it
        // is encrypted with the password.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("FY_STORAGE_PREFERENCES", Context.MODE_PRIVATE).getString("q_t1", "");
        assertFalse(stored, stored.isEmpty() || stored.contains("echo"));

        queue[0] = new FYCPollingQueue("q", "pw", listener);
        assertEquals(2, queue[0].getAllTask().size());
        assertEquals(params, queue[0].getTask("t1").getParams());
        // tick() starts sending; the tasks go out one at a time as POSTs.
        queue[0].tick();
        // 100 ms steps let the 2 s retry delay pass in 20 rounds.
        idleUntil(() -> responses.size() == 3, Duration.ofMillis(100));

        // Trace: t1 first gets 500 with retry count 0; after updateTask and retry(2) it is resent
        // with code=200, gets 200 with retry count 1 and interval 2; next then sends t2 to a
        // closed port, which gives NET_ERROR_CODE.
        assertEquals(500, responses.get(0).getHttpStatus());
        assertEquals("POST code=500&n=中 1&", responses.get(0).getResult());
        assertEquals(0, responses.get(0).getRetryTimes());
        assertEquals(200, responses.get(1).getHttpStatus());
        assertEquals("POST code=200&n=中 1&", responses.get(1).getResult());
        assertEquals(1, responses.get(1).getRetryTimes());
        assertEquals(2, responses.get(1).getTimeInterval());
        assertEquals("t2", responses.get(2).getTask().getTaskId());
        assertEquals(FYNetErrorResponse.NET_ERROR_CODE, responses.get(2).getHttpStatus());
        assertEquals(0, responses.get(2).getRetryTimes());
        assertEquals(1, responses.get(2).getTimeInterval());
        // Both tasks were removed through next, so a queue reopened under the same name reports
        // null instead of an empty list.
        assertNull(new FYCPollingQueue("q", "pw", null).getAllTask());
    }

    /** B8: GET and POST string requests with their request/response info, the error texts and codes,
     *  and the stock StringRequest on Volley. */
    @Test
    public void stringRequestsCarryInfoAndErrorTexts() throws Exception {
        final List<Object[]> replies = new ArrayList<>();
        FYVolley.FYVolleyResponse callback = (isSuccess, body, info) -> replies.add(new Object[]{isSuccess, body, info});
        // FYVolley(0) sends a GET with the parameters in the URL; the echo shows them decoded.
        new FYVolley(0).request(base + "/echo", Collections.singletonMap("q", "中 文"), callback);
        idleUntil(() -> replies.size() == 1, Duration.ZERO);
        Map<String, String> post = new HashMap<>();
        post.put("code", "404");
        post.put("b", null);
        // FYVolley(1) sends a POST form; the null value for "b" goes out as an empty value.
        new FYVolley(1).request(base + "/echo", post, callback);
        idleUntil(() -> replies.size() == 2, Duration.ZERO);

        // The success flag here is true for both the 200 and the 404 reply; the status travels in
        // response_info.
        assertEquals(true, replies.get(0)[0]);
        assertEquals("GET q=中 文&", replies.get(0)[1]);
        Map info = (Map) replies.get(0)[2];
        Map request = (Map) info.get("request_info");
        assertEquals("GET", request.get("http_method"));
        assertTrue((String) request.get("url"), ((String) request.get("url")).startsWith(base + "/echo?q="));
        assertEquals(200, ((Map) info.get("response_info")).get("status_code"));
        // The net code is taken from the info's status code; with false the texts are the English
        // ones, ending in "(-1001)" for 200 and in the status for 404.
        FYNetErrorResponse ok = new FYNetErrorResponse(info, false);
        assertEquals(200, ok.getNetCode());
        assertEquals("Request timed out, please try again later(-1001)", ok.getDataValue());

        assertEquals(true, replies.get(1)[0]);
        assertEquals("POST b=&code=404&", replies.get(1)[1]);
        info = (Map) replies.get(1)[2];
        assertEquals("POST", ((Map) info.get("request_info")).get("http_method"));
        assertEquals("b=&code=404&", ((Map) info.get("request_info")).get("http_body"));
        FYNetErrorResponse notFound = new FYNetErrorResponse(info, false);
        assertEquals(404, notFound.getNetCode());
        assertEquals("Request timed out, please try again later(404)", notFound.getDataValue());
        assertEquals("Network error, please check your connection(1001)", notFound.getNetErrorDataValue());
        // With null info and true, the code is NET_ERROR_CODE and both texts are the Chinese
        // versions.
        FYNetErrorResponse none = new FYNetErrorResponse(null, true);
        assertEquals(FYNetErrorResponse.NET_ERROR_CODE, none.getNetCode());
        assertEquals("请求超时，请稍后重试(-1001)", none.getDataValue());
        assertEquals("网络异常，请检查网络连接(1001)", none.getNetErrorDataValue());

        final List<String> stock = new ArrayList<>();
        // A plain Volley queue with no cache and HurlStack, used to check that the library's
        // StringRequest also works outside FYVolley.
        RequestQueue volley = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        volley.start();
        // The percent-encoded 中 is decoded by the echo handler; the error listener is null because
        // only success is expected.
        volley.add(new StringRequest(base + "/echo?x=%E4%B8%AD", stock::add, null));
        idleUntil(() -> stock.size() == 1, Duration.ZERO);
        assertEquals("GET x=中&", stock.get(0));
        // Stopping the queue ends its dispatcher threads before the next test.
        volley.stop();
    }
}
