/*
 * Tests the Moment and core bridge services, the notice count, access token retrieval, image
 * saving and the Net helper under Robolectric, each test on its own. Network tests run against a
 * small local HttpServer made by serve, whose handler answers with a set failure status while a
 * shared counter stays above zero, so retries can be counted. Results arrive on other threads and
 * are caught in AtomicReference or list holders, which await polls while idling the main looper.
 * The notice test uses the shared test server and seeds its MomentApi maps with the account's key
 * and unread counts.
 */
package com.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.TapLoginService;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.reactor.exceptions.FlowException;
import com.tds.common.reactor.transformer.FlowArbiter;
import com.tds.common.reactor.transformer.FlowCallback;
import com.tds.moment.Net;
import com.tds.moment.NetConfig;
import com.tds.moment.NetworkException;
import com.tds.moment.TapTapMomentModel;
import com.tds.moment.TapTapMomentSdk;
import com.tds.moment.Utils;
import com.tds.moment.flow.GetTapTokenByXDSDKFlow;
import com.tds.moment.image.NetSaveImageHelper;
import com.tds.moment.wrapper.TDSMomentServiceImpl;
import com.tds.wrapper.TDSCoreServiceImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.MomentApi;
import stubserver.StubServer;

/** Jobs M1-M6: the Moment and TDS bridges, notices, Tap token, image saving and the Net helper. */
@RunWith(RobolectricTestRunner.class)
public class MomentJobsTest {

    @Test
    public void m1MomentBridgeReachesTheSdkCalls() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TDSMomentServiceImpl service = new TDSMomentServiceImpl();
        List<String> results = new ArrayList<>();
        // Every SDK callback reaches the list as a JSON string with code and message.
        service.setMomentCallback(results::add);
        // Opening the user center for u1 reports appear with message "user u1"; closing reports
        // disappear.
        service.openUserCenter(TapTapMomentSdk.ORIENTATION_PORTRAIT, "u1");
        service.closeMoment("title", "content");
        assertEquals("{\"code\":" + TapTapMomentSdk.CALLBACK_CODE_MOMENT_APPEAR + ",\"message\":\"user u1\"}", results.get(0));
        assertEquals(TapTapMomentSdk.CALLBACK_CODE_MOMENT_DISAPPEAR, new JSONObject(results.get(1)).getInt("code"));
        // The SDK's landscape value maps to the sensor-landscape request and its sensor value to
        // the full sensor one.
        service.setRequestOrientation(activity, TapTapMomentSdk.ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        service.setRequestOrientation(activity, TapTapMomentSdk.ORIENTATION_SENSOR);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void m2CoreBridgeInitialisesTdsAndMoment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TDSCoreServiceImpl service = new TDSCoreServiceImpl();
        // false as the third argument selects the IO region; the config keeps the application
        // context, not the activity.
        service.init(activity, "client-io", false);
        assertEquals("client-io", TdsInitializer.getConfig().getClientId());
        assertEquals(TDSRegionType.IO, TdsInitializer.getConfig().getRegionType());
        assertEquals(activity.getApplicationContext(), TdsInitializer.getConfig().getAppContext());
        // Enabling Moment under the IO region leaves isCN false.
        service.enableMoment(activity);
        assertFalse(TapTapMomentSdk.isCN);
        // The two-argument init switches the region back to CN.
        service.init(activity, "client-cn");
        assertEquals(TDSRegionType.CN, TdsInitializer.getConfig().getRegionType());
    }

    @Test
    public void m3NoticeCountIsSignedFetchedOncePerMinuteAndReplayed() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The login service is registered first so that the SDK can read the token set on the next
        // line.
        IscServiceManager.register(TapLoginService.class);
        TapLoginService.setCurrentAccessToken("{\"kid\":\"kid-m3\",\"access_token\":\"a\",\"mac_key\":\"mac-m3\"}");
        // The server is given kid-m3's MAC key, and unread counts of 2 and 3 for the pair of
        // client id and kid.
        MomentApi.MAC_KEYS.put("kid-m3", "mac-m3");
        MomentApi.UNREAD.put("cid-m3 kid-m3", new int[]{2, 3});
        TapTapMomentSdk.initSdk(activity, "cid-m3", true);
        List<String> results = new ArrayList<>();
        TapTapMomentSdk.setCallback((code, message) -> results.add(code + " " + message));
        int before = MomentApi.NOTICE_REQUESTS.get();
        TapTapMomentSdk.getNoticeData();
        await(() -> !results.isEmpty());
        // The callback reports the sum of the two counts, 2 + 3 = 5.
        assertEquals(TapTapMomentSdk.CALLBACK_CODE_GET_NOTICE_SUCCESS + " 5", results.get(0));
        MomentApi.UNREAD.put("cid-m3 kid-m3", new int[]{9, 9});
        // Within the same minute the SDK replays the first count instead of asking again: the new
        // 9 and 9 are not seen, the answer comes before any wait, and the request counter rises by
        // only one.
        TapTapMomentSdk.getNoticeData();
        assertEquals(TapTapMomentSdk.CALLBACK_CODE_GET_NOTICE_SUCCESS + " 5", results.get(1));
        assertEquals(before + 1, MomentApi.NOTICE_REQUESTS.get());
    }

    @Test
    public void m4TapTokenComesFromTheIscServiceWithoutXdSdk() throws Exception {
        IscServiceManager.register(TapLoginService.class);
        AtomicReference<Object> result = new AtomicReference<>();
        TapTapMomentModel.GetTapTokenListener listener = new TapTapMomentModel.GetTapTokenListener() {
            @Override
            public void onSuccess(String token) {
                result.set(token);
            }

            @Override
            public void onFail(FlowException error) {
                result.set(error);
            }
        };
        TapLoginService.setCurrentAccessToken("{\"kid\":\"k\",\"access_token\":\"a\",\"mac_key\":\"m\"}");
        // With a token set, the listener is called before getAccessToken returns, with the token
        // JSON whose kid is k.
        new TapTapMomentModel().getAccessToken(false, listener);
        assertEquals("k", new JSONObject((String) result.get()).getString("kid"));
        TapLoginHelper.logout();
        // After logout the request fails with code 9999 and the message "not logged in".
        new TapTapMomentModel().getAccessToken(true, listener);
        assertEquals(9999, ((FlowException) result.get()).code);
        assertEquals("not logged in", ((FlowException) result.get()).getMessage());
        // With no XD SDK found the flow's callback is never called.
        new GetTapTokenByXDSDKFlow<String>(true).enqueue(new FlowCallback<String>() {
            @Override
            public void onSuccess(FlowArbiter.FlowResult<String> flowResult) {
                result.set("flow success");
            }

            @Override
            public void onError(int code, String message) {
                result.set("flow error");
            }
        });
        assertTrue(result.get() instanceof FlowException);
    }

    @Test
    public void m5ImageIsSavedUnderItsUrlNameWithTheSuffixTheCodeGives() throws Exception {
        // Sixteen bytes served as the image body.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        // A counter of 0 makes the server answer 200 with the bytes on the first request.
        HttpServer server = serve("/pic.png", 200, png, new AtomicInteger(0));
        String url = "http://" + host(server) + "/pic.png";
        AtomicReference<File> saved = new AtomicReference<>();
        // A failed download stores a marker file, so await still ends and the name check below
        // fails.
        NetSaveImageHelper.download(url, (success, file) -> saved.set(success ? file : new File("failed")));
        await(() -> saved.get() != null);
        server.stop(0);
        String name = saved.get().getName();
        // The file is named by the URL's Base64 with a .jpg ending, even though the URL ends in
        // .png.
        assertTrue(name, name.startsWith(Utils.encodeToBase64(url)) && name.endsWith(".jpg"));
        assertEquals("Moment_Media", saved.get().getParentFile().getName());
        // ISO-8859-1 maps each byte to one char, so equal strings mean identical bytes.
        assertEquals(new String(png, "ISO-8859-1"), new String(Files.readAllBytes(saved.get().toPath()), "ISO-8859-1"));
    }

    @Test
    public void m5ImageDownloadAnsweredWithAnErrorReportsTheFailure() throws Exception {
        // One failure at 404 makes the first response an error with the body "busy".
        HttpServer server = serve("/gone.png", 404, new byte[0], new AtomicInteger(1));
        AtomicReference<Boolean> saved = new AtomicReference<>();
        NetSaveImageHelper.download("http://" + host(server) + "/gone.png", (success, file) -> saved.set(success));
        await(() -> saved.get() != null);
        server.stop(0);
        // The download reports the failure through the same callback, with success false.
        assertFalse(saved.get());
    }

    @Test
    public void m6NetRetriesGetAndPostAndReportsTheError() throws Exception {
        // Two failures, then success: requests 1 and 2 get 503 and request 3 gets the body.
        AtomicInteger failuresLeft = new AtomicInteger(2);
        HttpServer server = serve("/api", 503, "{\"ok\":true}".getBytes(), failuresLeft);
        String base = "http://" + host(server);
        AtomicReference<Object> result = new AtomicReference<>();
        Net.Callback<JSONObject> callback = new Net.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                result.set(json);
            }

            @Override
            public void onError(NetworkException error) {
                result.set(error);
            }
        };
        Net.get(base + "/api", callback);
        await(() -> result.get() != null);
        assertTrue(((JSONObject) result.get()).getBoolean("ok"));
        // Zero left shows both failures were used, i.e. the success came on the third request.
        assertEquals(0, failuresLeft.get());
        result.set(null);
        failuresLeft.set(1);
        // POST also retries: one 503, then the body.
        Net.post(base + "/api", "{\"a\":1}", callback);
        await(() -> result.get() != null);
        assertTrue(result.get() instanceof JSONObject);
        result.set(null);
        // Three failures outlast the attempts: the error carries the last body, "busy", as its
        // message and a cause with status 503, and the counter reaching 0 means exactly three
        // requests, since a fourth would have got the body.
        failuresLeft.set(3);
        Net.get(base + "/api", callback);
        await(() -> result.get() != null);
        server.stop(0);
        NetworkException error = (NetworkException) result.get();
        assertEquals("busy", error.getMessage());
        assertEquals(503, ((NetworkException) error.getCause()).code);
        assertEquals(0, failuresLeft.get());

        // A second init keeps the device id header from the first.
        NetConfig.getInstance().init(RuntimeEnvironment.getApplication());
        String deviceId = NetConfig.getInstance().getCommonHeaders().get(NetConfig.HEADER_DEVICE_ID);
        NetConfig.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals(deviceId, NetConfig.getInstance().getCommonHeaders().get(NetConfig.HEADER_DEVICE_ID));
        // Layouts are looked up by name; 0 would mean no layout of that name exists.
        assertNotEquals(0, Utils.getLayoutId(RuntimeEnvironment.getApplication(), "ttos_moment_dialog_alert"));
        // Pins the helper's exact output for a URL holding '?', '=' and '>'.
        assertEquals("aHR0cDovL3g_eT0-", Utils.encodeToBase64("http://x?y=>"));
    }

    /** Answers the path with the failure status (body "busy") while failuresLeft is above zero, then with the body. */
    private static HttpServer serve(String path, int failureStatus, byte[] body, AtomicInteger failuresLeft) throws Exception {
        // Binds to the stub.ip property, or loopback, on a free port the system picks, with a
        // backlog of 10.
        HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 0), 10);
        server.createContext(path, exchange -> {
            exchange.getRequestBody().close();
            // getAndUpdate returns the count before the decrement, which stops at 0; starting from
            // 2, requests see 2, 1, 0, 0, so only the first two fail.
            boolean fail = failuresLeft.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
            byte[] out = fail ? "busy".getBytes() : body;
            // The exact body length is sent; a failure always sends the four bytes of "busy".
            exchange.sendResponseHeaders(fail ? failureStatus : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    private static String host(HttpServer server) {
        // Host and port as text, for building http URLs.
        return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private static void await(BooleanSupplier done) {
        // Up to 1000 passes with 10 ms pauses, about ten seconds, idling the main looper so that
        // callbacks posted to it run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        // One last idle delivers anything posted just before the condition was met, then the
        // condition is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
