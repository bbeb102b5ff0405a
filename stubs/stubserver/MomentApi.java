package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Moment server (moment-cn.example / moment-intl.example): the unread-notice count
 * GET /api/feed/v6/reminder-with-user?client_id=..&X-UA=.. . The request must carry
 * "authorization: MAC id=..,ts=..,nonce=..,mac=.." whose mac is the Base64 HmacSHA1, keyed with the MAC key of that
 * token id, of "ts\nnonce\nGET\n<path and query>\n<host>\n443\n\n". Token ids with their MAC keys, and the unread
 * counts per client and token id, are in-memory state (tokens come from the TapTap sign-in the tests stand for).
 */
public final class MomentApi {

    /** Token id (kid) to MAC key. */
    public static final Map<String, String> MAC_KEYS = new ConcurrentHashMap<>();
    /** "clientId kid" to {unread app notices, unread user notices}. */
    public static final Map<String, int[]> UNREAD = new ConcurrentHashMap<>();
    /** Count of notice requests served (signed or not). */
    public static final AtomicInteger NOTICE_REQUESTS = new AtomicInteger();

    private static final Pattern MAC_HEADER = Pattern.compile(
            "MAC id=\"([^\"]*)\",ts=\"([^\"]*)\",nonce=\"([^\"]*)\",mac=\"([^\"]*)\"");

    private MomentApi() {
    }

    static void register() {
        StubServer.route("/api/feed/v6/reminder-with-user", request -> {
            try {
                reminder(request);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    private static void reminder(StubServer.Request request) throws IOException, JSONException {
        NOTICE_REQUESTS.incrementAndGet();
        String clientId = request.param("client_id");
        if (!"GET".equals(request.method) || clientId.isEmpty() || request.param("X-UA").isEmpty()) {
            request.send(400, error("bad request"));
            return;
        }
        Matcher m = MAC_HEADER.matcher(request.header("authorization"));
        String macKey = m.matches() ? MAC_KEYS.get(m.group(1)) : null;
        if (macKey == null) {
            request.send(401, error("unknown token"));
            return;
        }
        String pathAndQuery = request.exchange.getRequestURI().getRawPath() + "?" + request.exchange.getRequestURI().getRawQuery();
        String toSign = m.group(2) + "\n" + m.group(3) + "\nGET\n" + pathAndQuery + "\n" + request.host + "\n443\n\n";
        if (!sign(toSign, macKey).equals(m.group(4))) {
            request.send(401, error("bad signature"));
            return;
        }
        int[] unread = UNREAD.get(clientId + " " + m.group(1));
        JSONObject data = new JSONObject()
                .put("follow_app_total", unread == null ? 0 : unread[0])
                .put("follow_user_total", unread == null ? 0 : unread[1])
                .put("msg", "");
        request.send(200, new JSONObject().put("success", true).put("data", data));
    }

    private static String sign(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("success", false).put("data", new JSONObject().put("msg", message));
    }
}
