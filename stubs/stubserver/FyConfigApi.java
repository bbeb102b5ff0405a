package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the FY core library's config server (GET /open/getConfig on gate.sdk-config.example,
 * sit-gate.sdk-config.example and sg-gate.sdk-config-global.example). The sign must be FYSignUtils.sign's: md5 of
 * the URL-encoded sorted "k=v&..." of the other parameters, then "&" and the app's key; a bad one is refused. It
 * answers its clock (seconds) and the debug devices. App keys, devices and the clock's offset are in-memory state.
 */
public final class FyConfigApi {

    /** App id to its key. */
    public static final Map<String, String> APP_KEYS = new ConcurrentHashMap<>();
    /** Debug device ids (FYDeviceInfo.getDeviceUUID of each). */
    public static final Set<String> DEBUG_DEVICES = ConcurrentHashMap.newKeySet();
    /** Seconds this server's clock runs ahead of this machine's. */
    public static volatile long clockOffset;

    private FyConfigApi() {
    }

    static void register() {
        StubServer.route("/open/getConfig", request -> {
            try {
                getConfig(request);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    private static void getConfig(StubServer.Request request) throws IOException, JSONException {
        Map<String, String> params = new TreeMap<>(request.params);
        String sign = params.remove("sign");
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            plain.append(plain.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        String key = APP_KEYS.get(request.param("app_id"));
        if (key == null || !XdApi.digest(URLEncoder.encode(plain.toString(), "UTF-8") + "&" + key).equals(sign)) {
            request.send(403, new JSONObject().put("status", 403).put("msg", "bad sign"));
            return;
        }
        JSONArray devices = new JSONArray();
        for (String device : DEBUG_DEVICES) {
            devices.put(new JSONObject().put("device_id", device));
        }
        JSONObject data = new JSONObject().put("timestamp", System.currentTimeMillis() / 1000 + clockOffset);
        request.send(200, new JSONObject().put("status", 0).put("data", data.put("devices", devices)));
    }
}
