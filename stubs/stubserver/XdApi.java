package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the XD account, real-name, pay and config servers that com.xd calls (api.xd.com,
 * api-sdk.xd.com, api-sdk.gamesvc.example, www.gamesvc.example, api-sdk.example, sdk-api.example,
 * api.payment-host.example, api.paysdk.example, diagnostics.example, the avatar hosts).
 * <p>
 * Client ids: any non-empty client_id is a game. Its config (appid_info) is made on first use,
 * with ids derived from the client id and every switch off (no login real name, no bind mobile,
 * anti-addiction off, game_type 0, protocol versions user=1 and privacy=1), and kept: a test
 * changes it through {@link #app(String)} before init. An empty client_id is a bad request.
 * <p>
 * Users: guests (token = id = uuid, site ""), XD accounts (username/password, site "1"), and
 * TapTap (site "9", keyed by the token's kid), QQ ("3", openid), WeChat ("8", the code) and Apple
 * ("10", id_token or code) users, made on their first login and found afterwards. Each login
 * gives a new access token. SMS codes go to {@link #smsCode(String)}, the captcha to
 * {@link #captcha()}; three wrong passwords ask for the captcha, and an account marked by
 * {@link #requireTwoAuth(String)} asks for an SMS code at login.
 * The portal's web sign-in (/m/login) sets a session cookie, whose user /v1/user/web_session logs in.
 * <p>
 * Error shapes, as the callers read them: OAuth-style calls answer 400/401 with
 * {error, error_description}; /users/login and /users/registerService answer 200 with {error,
 * needCaptcha, needTwoauth}; create_order answers {status:false,title} or [{title,msg,type}].
 */
public final class XdApi {
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, JSONObject> apps = new HashMap<>();
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, User> tokens = new HashMap<>();
    private static final Map<String, User> identities = new HashMap<>();
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Map<String, Integer> failures = new HashMap<>();
    private static final Map<String, JSONObject> orders = new HashMap<>();
    private static final Map<String, String> autoLoginTickets = new HashMap<>();
    private static final Map<String, User> webSessions = new HashMap<>();
    private static final List<String> alipaySigns = new ArrayList<>();
    private static String captcha = "";
    private static int nextId = 100000;

    private XdApi() {
    }

    private static final class User {
        String id;
        String name;
        String site;
        String clientId;
        String username = "";
        String password = "";
        String phone = "";
        String areaCode = "";
        int authorizState;
        String fullName = "";
        String idCard = "";
        String taptapId = "";
        String taptapName = "";
        JSONObject tapToken;
        String antiAddictionToken;
        boolean tmpToXd;
        boolean twoAuth;
        String boundTo;
        String payLimit;

        boolean guest() {
            return site.isEmpty();
        }
    }

    private interface Handler {
        Object answer(StubServer.Request r) throws Exception;
    }

    /** Thrown by a handler for a bad request: the status and the JSON body to send. */
    private static final class Refusal extends Exception {
        final int status;
        final Object body;

        Refusal(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    static void register() {
        // privacy protocol and app config
        route("/v3/sdk/get_privacy_protocol", "GET", XdApi::privacyProtocol);
        route("/v3/sdk/getPrivacyAgreementForDevice", "GET", XdApi::privacyAgreement);
        route("/v3/sdk/agreePrivacyAgreement", "POST", XdApi::agreePrivacy);
        route("/v3/sdk/appid_info", "GET", r -> app(clientId(r)));
        route("/check.php", "GET", XdApi::diagnostics);
        route("/v1/check/config", "POST", XdApi::configCheck);
        // accounts and logins
        route("/v1/authorizations/get_mobile_verify_code", "POST", XdApi::sendSmsCode);
        route("/users/login", "POST", XdApi::passwordLogin);
        route("/users/registerService", "POST", XdApi::registerAccount);
        route("/security/captcha/refresh/", "GET", XdApi::captchaImage);
        for (String v : new String[]{"/v2", "/v3"}) {
            route(v + "/authorizations/taptap", "POST", r -> thirdPartyLogin(r, "9"));
            route(v + "/authorizations/qq", "POST", r -> thirdPartyLogin(r, "3"));
            route(v + "/authorizations/weixin", "POST", r -> thirdPartyLogin(r, "8"));
            route(v + "/authorizations/apple", "POST", r -> thirdPartyLogin(r, "10"));
        }
        for (String v : new String[]{"/v1", "/v2"}) {
            route(v + "/user/create_tmpuser", "POST", XdApi::createGuest);
            route(v + "/user/bind_tmpuser", "POST", XdApi::bindGuest);
        }
        route("/v2/user", "GET", r -> profile(user(r)));
        route("/v1/user/auto_login_url", "GET", XdApi::autoLoginUrl);
        route("/m/login", "POST", XdApi::webSignIn);
        route("/v1/user/web_session", "GET", XdApi::webSession);
        route("/ucenter/avatar.php", "GET", r -> png(r, r.param("uid")));
        // real name and phone
        route("/v1/user/user_fcm_set", "POST", XdApi::realName);
        route("/v1/user/bind_mobile", "POST", XdApi::bindMobile);
        route("/v3/user/bind_mobile_and_shiming", "POST", XdApi::bindMobileAndRealName);
        // TapTap token and binding
        route("/v2/user/getShimingInfo", "POST", XdApi::realNameInfo);
        route("/v2/user/getTapToken", "POST", XdApi::tapToken);
        route("/v2/user/validate_bind_user", "POST", XdApi::validateTap);
        route("/v2/user/bind_taptap", "POST", XdApi::bindTap);
        route("/v2/user/getTapIdByUserId", "GET", XdApi::tapIdOfUser);
        // orders and pay signing
        route("/v3/sdk/create_order", "POST", r -> createOrder(r, false));
        route("/v3/sdk/create_temp_order", "POST", r -> createOrder(r, true));
        route("/v1/sdk/pingpp_charge", "POST", XdApi::pingppCharge);
        route("/v2/sdk/alipay_unified_order", "POST", XdApi::alipayOrder);
        route("/sdk/alipay_check_sign", "GET", r -> new JSONObject().put("status", alipaySigns.contains(r.param("sign_string"))));
    }

    // ---- for tests

    /** The config of a client id (made on first use); tests change its fields before init. */
    public static synchronized JSONObject app(String clientId) {
        JSONObject app = apps.get(clientId);
        if (app == null) {
            try {
                String h = digest(clientId);
                JSONObject container = new JSONObject().put("user", 1).put("privacy", 1);
                app = new JSONObject()
                        .put("client_id", clientId)
                        .put("pingpp_appid", "app_" + h.substring(0, 16))
                        .put("wx_appid", "wx" + h.substring(0, 16))
                        .put("wx_qrcode_appid", "wx" + h.substring(16, 32))
                        .put("qq_appid", String.valueOf(100000000L + Long.parseLong(h.substring(0, 7), 16)))
                        .put("alipay_ename", "xd_" + clientId)
                        .put("kf_app", "game_" + clientId)
                        .put("kefu_link", "")
                        .put("relation_confirmed", "1")
                        .put("taptap_client_id", "tap" + h.substring(8, 24))
                        .put("tapdb_appid", "")
                        .put("apple_client_id", "com.xd.game." + clientId)
                        .put("need_login_shiming", 0)
                        .put("need_charge_shiming", 0)
                        .put("need_register_shiming", 0)
                        .put("need_bind_mobile", 0)
                        .put("game_type", 0)
                        .put("anti_addiction", 0)
                        .put("contract_url", new JSONObject().put("url", "https://www.xd.com/contract/" + clientId).put("lastUpdated", 1600000000000L))
                        .put("privacy_agreement", new JSONObject()
                                .put("user_protocol", "https://www.xd.com/protocol/user?client_id=" + clientId)
                                .put("game_protocol", "https://www.xd.com/protocol/game?client_id=" + clientId)
                                .put("privacy_protocol", "https://www.xd.com/protocol/privacy?client_id=" + clientId)
                                .put("container", container));
                apps.put(clientId, app);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }

    /** The last SMS code sent to a mobile number (any area code), or null. */
    public static synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The text of the last captcha image served. */
    public static synchronized String captcha() {
        return captcha;
    }

    /** From now on this XD account is asked for an SMS code at password login. */
    public static synchronized void requireTwoAuth(String username) {
        User u = identities.get("xd:" + username);
        if (u != null) {
            u.twoAuth = true;
        }
    }

    /** The profile of the user an anti-addiction token was given to (for the anti-addiction API), or null. */
    public static synchronized JSONObject profileByAntiAddictionToken(String token) {
        try {
            for (User u : users.values()) {
                if (u.antiAddictionToken.equals(token)) {
                    return profile(u);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** An order by the server's order id, or else by the game's order id; null when there is none. */
    public static synchronized JSONObject order(String id) {
        JSONObject order = orders.get(id);
        for (JSONObject o : orders.values()) {
            if (order == null && o.optString("order_id").equals(id)) {
                order = o;
            }
        }
        return order;
    }

    /** From now on the user of this token is refused orders with the account-limit answer (this message). */
    public static synchronized void limitPay(String token, String msg) {
        tokens.get(token).payLimit = msg;
    }

    /** Ends the session of this token: the server no longer knows it. */
    public static synchronized void expire(String token) {
        tokens.remove(token);
    }

    // ---- privacy protocol, app config, diagnostics

    private static Object privacyProtocol(StubServer.Request r) throws Exception {
        String clientId = r.param("client_id");
        if (clientId.isEmpty()) {
            return new JSONObject().put("status", 0).put("msg", "client_id is required");
        }
        JSONObject agreement = app(clientId).getJSONObject("privacy_agreement");
        return new JSONObject().put("status", 1).put("data", new JSONObject(agreement.toString()));
    }

    /** linkTip holds the link names joined by one character, as PrivacyDialog places its links. */
    private static Object privacyAgreement(StubServer.Request r) throws Exception {
        String type = required(r, "type");
        boolean update = "1".equals(r.param("is_update"));
        JSONArray links = new JSONArray();
        StringBuilder names = new StringBuilder();
        for (String key : type.split("_")) {
            String name = "user".equals(key) ? "《用户协议》" : "privacy".equals(key) ? "《隐私政策》"
                    : "game".equals(key) ? "《游戏协议》" : "《" + key + "》";
            names.append(names.length() == 0 ? "" : "、").append(name);
            links.put(new JSONObject().put("name", name).put("link", "https://www.xd.com/protocol/" + key));
        }
        JSONObject data = new JSONObject()
                .put("title", update ? "协议更新提示" : "用户协议与隐私政策")
                .put("content", (update ? "我们更新了" : "请阅读并同意") + names + "后开始游戏。")
                .put("linkTip", "查看" + names)
                .put("no_agree_content", "不同意" + names + "将无法进入游戏")
                .put("links", links);
        return new JSONObject().put("status", 1).put("data", data);
    }

    private static Object agreePrivacy(StubServer.Request r) throws Exception {
        User u = user(r);
        return new JSONObject().put("status", 1).put("user_id", u.id);
    }

    private static Object diagnostics(StubServer.Request r) throws Exception {
        String clientId = required(r, "xd_appid");
        JSONObject app = app(clientId);
        JSONArray mismatched = new JSONArray();
        for (String[] pair : new String[][]{{"wx_appid", "wx_appid"}, {"qq_appid", "qq_appid"},
                {"pingpp_appid", "pingpp_appid"}, {"taptap_appid", "taptap_client_id"}, {"kf_app", "kf_app"}}) {
            if (!app.optString(pair[1]).equals(r.param(pair[0]))) {
                mismatched.put(pair[0]);
            }
        }
        return new JSONObject().put("status", mismatched.length() == 0 ? 1 : 0)
                .put("pkg", r.param("pkg")).put("mismatched", mismatched);
    }

    private static Object configCheck(StubServer.Request r) throws Exception {
        String clientId = required(r, "appId");
        return new JSONObject().put("code", apps.containsKey(clientId) ? 0 : 1);
    }

    // ---- SMS codes, captcha, XD accounts

    private static Object sendSmsCode(StubServer.Request r) throws Exception {
        String type = required(r, "type");
        String mobile;
        if (!r.param("user_id").isEmpty()) {
            User u = users.get(r.param("user_id"));
            if (u == null || u.phone.isEmpty()) {
                throw refusal(400, "invalid_user", "该账号未绑定手机号");
            }
            mobile = u.phone;
        } else {
            // no mobile given to a signed-in player (a bound phone): the code goes to that phone
            mobile = r.param("mobile").isEmpty() && !r.token().isEmpty() ? user(r).phone : required(r, "mobile");
            if (!mobile.matches("\\d{5,15}")) {
                throw refusal(400, "invalid_mobile", "手机号格式错误");
            }
            if ("bind_mobile".equals(type) || "shiming".equals(type)) {
                user(r);
            } else if ("register".equals(type) && identities.containsKey("mobile:" + mobile)) {
                throw refusal(400, "mobile_used", "该手机号已注册");
            }
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(mobile, code);
        return new JSONObject().put("status", true);
    }

    /** Checks and uses up the SMS code last sent to mobile. */
    private static void checkSmsCode(String mobile, String code) throws Exception {
        if (code.isEmpty() || !code.equals(smsCodes.get(mobile))) {
            throw refusal(400, "invalid_code", "验证码错误");
        }
        smsCodes.remove(mobile);
    }

    private static Object captchaImage(StubServer.Request r) throws IOException {
        captcha = String.valueOf(1000 + random.nextInt(9000));
        return png(r, captcha);
    }

    private static Object passwordLogin(StubServer.Request r) throws Exception {
        String username = r.param("username");
        if (username.isEmpty() || r.param("password").isEmpty()) {
            return new JSONObject().put("error", "请输入用户名和密码");
        }
        int failed = failures.getOrDefault(username, 0);
        if (failed >= 3 && !r.param("captcha").equals(captcha)) {
            return new JSONObject().put("error", "请输入正确的图形验证码").put("needCaptcha", true);
        }
        User u = identities.get("xd:" + username);
        if (u == null || !u.password.equals(r.param("password"))) {
            failures.put(username, failed + 1);
            return new JSONObject().put("error", "用户名或密码错误").put("needCaptcha", failed + 1 >= 3);
        }
        if (u.twoAuth) {
            if (r.param("code").isEmpty()) {
                return new JSONObject().put("error", "请输入短信验证码").put("needTwoauth", true)
                        .put("uid", u.id).put("phone", u.phone.replaceAll("(?<=.{3}).(?=.{4})", "*"));
            }
            try {
                checkSmsCode(u.phone, r.param("code"));
            } catch (Refusal e) {
                return new JSONObject().put("error", "短信验证码错误");
            }
        }
        failures.remove(username);
        u.clientId = clientId(r);
        return tokenAnswer(u);
    }

    private static Object registerAccount(StubServer.Request r) throws Exception {
        String clientId = clientId(r);
        String username = required(r, "username");
        String password = required(r, "password");
        if (password.length() < 6) {
            return new JSONObject().put("error", "密码至少6位");
        }
        if (identities.containsKey("xd:" + username)) {
            return new JSONObject().put("error", "用户名已存在");
        }
        String mobile = r.param("mobile");
        if (mobile.isEmpty()) {
            if (!password.equals(r.param("password_confirmation"))) {
                return new JSONObject().put("error", "两次输入的密码不一致");
            }
        } else {
            try {
                checkSmsCode(mobile, r.param("code"));
            } catch (Refusal e) {
                return new JSONObject().put("error", "短信验证码错误");
            }
        }
        User u = newUser("1", username, clientId);
        u.username = username;
        u.password = password;
        u.phone = mobile;
        u.areaCode = r.param("area_code");
        identities.put("xd:" + username, u);
        if (!mobile.isEmpty()) {
            identities.put("mobile:" + mobile, u);
        }
        return tokenAnswer(u);
    }

    // ---- third-party logins, guests, profile

    private static Object thirdPartyLogin(StubServer.Request r, String site) throws Exception {
        String clientId = clientId(r);
        String key;
        String name;
        switch (site) {
            case "9":
                required(r, "mac_key");
                key = required(r, "kid");
                name = "TapTap玩家" + tail(key);
                break;
            case "3":
                required(r, "access_token");
                key = required(r, "openid");
                name = "QQ玩家" + tail(key);
                break;
            case "8":
                key = required(r, "code");
                name = "微信玩家" + tail(key);
                break;
            default:
                key = r.param("id_token").isEmpty() ? required(r, "code") : r.param("id_token");
                name = "Apple玩家" + tail(key);
                break;
        }
        User u = identities.get(site + ":" + key);
        if (u == null) {
            u = newUser(site, name, clientId);
            identities.put(site + ":" + key, u);
        }
        if ("9".equals(site)) {
            takeTapToken(u, r);
        }
        u.clientId = clientId;
        return tokenAnswer(u);
    }

    private static Object createGuest(StubServer.Request r) throws Exception {
        User u = newUser("", "", clientId(r));
        u.name = "游客" + tail(u.id);
        tokens.put(u.id, u);
        return new JSONObject().put("uuid", u.id);
    }

    /** Binds the guest temp_uid to the account of access_token, which gets the guest's real name and phone if it lacks them. */
    private static Object bindGuest(StubServer.Request r) throws Exception {
        clientId(r);
        User guest = tokens.get(required(r, "temp_uid"));
        if (guest == null || !guest.guest()) {
            throw refusal(400, "invalid_guest", "游客账号不存在或已绑定");
        }
        User account = user(r);
        if (account.guest()) {
            throw refusal(400, "invalid_account", "不能绑定到游客账号");
        }
        if (account.authorizState <= 0 && guest.authorizState > 0) {
            account.authorizState = guest.authorizState;
            account.fullName = guest.fullName;
            account.idCard = guest.idCard;
        }
        if (account.phone.isEmpty()) {
            account.phone = guest.phone;
        }
        account.tmpToXd = true;
        guest.boundTo = account.id;
        tokens.remove(guest.id);
        return new JSONObject().put("access_token", r.token()).put("token_type", "bearer")
                .put("user_id", account.id).put("site", account.site);
    }

    private static Object autoLoginUrl(StubServer.Request r) throws Exception {
        User u = user(r);
        String ticket = newToken();
        autoLoginTickets.put(ticket, u.id);
        return new JSONObject().put("url", "https://www.gamesvc.example/users/auto_login?ticket=" + ticket);
    }

    /** The portal's web sign-in: an XD account's name and password start a session, kept in the xd_session cookie. */
    private static Object webSignIn(StubServer.Request r) throws Exception {
        User u = identities.get("xd:" + r.param("username"));
        if (u == null || !u.password.equals(r.param("password"))) {
            throw refusal(401, "invalid_grant", "用户名或密码错误");
        }
        String session = newToken();
        webSessions.put(session, u);
        r.exchange.getResponseHeaders().add("Set-Cookie", "xd_session=" + session + "; Path=/");
        return new JSONObject().put("status", true);
    }

    /** Logs the user of the web session whose cookie the request sends in to client_id; 401 without one. */
    private static Object webSession(StubServer.Request r) throws Exception {
        String clientId = clientId(r);
        User u = webSessions.get(r.header("Cookie").replaceAll("(^|.*;\\s*)xd_session=([^;]*).*", "$2"));
        if (u == null) {
            throw refusal(401, "invalid_session", "网页未登录");
        }
        u.clientId = clientId;
        return tokenAnswer(u);
    }

    private static JSONObject profile(User u) throws Exception {
        JSONObject json = new JSONObject()
                .put("id", u.id)
                .put("name", u.name)
                .put("site", u.site)
                .put("tmp_to_xd", u.tmpToXd)
                .put("xd_id", u.guest() ? "" : u.id)
                .put("phone", u.phone)
                .put("authoriz_state", u.authorizState)
                .put("userInfo", new JSONObject().put("mobile", u.phone).put("fullName", u.fullName).put("idCardNumber", u.idCard))
                .put("anti_addiction_token", u.antiAddictionToken)
                .put("game", u.clientId)
                .put("fcm", app(u.clientId).optInt("anti_addiction"))
                .put("is_anonymous", u.guest() ? 1 : 0);
        if (!u.taptapId.isEmpty()) {
            json.put("taptap_id", u.taptapId).put("taptap_nickname", u.taptapName);
        }
        return json;
    }

    // ---- real name and phone

    private static Object realName(StubServer.Request r) throws Exception {
        User u = user(r);
        setRealName(u, required(r, "realname"), required(r, "realid"));
        return new JSONObject().put("status", true).put("authoriz_state", u.authorizState)
                .put("userInfo", profile(u).getJSONObject("userInfo"));
    }

    private static void setRealName(User u, String name, String idCard) throws Exception {
        checkIdCard(idCard);
        u.fullName = name;
        u.idCard = idCard.toUpperCase();
        u.authorizState = 1;
    }

    private static void checkIdCard(String idCard) throws Exception {
        if (!idCard.matches("\\d{15}|\\d{17}[\\dXx]")) {
            throw refusal(400, "invalid_realid", "身份证号码格式错误");
        }
    }

    private static Object bindMobile(StubServer.Request r) throws Exception {
        User u = user(r);
        String mobile = required(r, "mobile");
        checkSmsCode(mobile, r.param("code"));
        u.phone = mobile;
        u.areaCode = r.param("area_code");
        return new JSONObject().put("status", true).put("phone", u.phone);
    }

    /** Any of: realname with realid, mobile with its SMS code; at least one of them. */
    private static Object bindMobileAndRealName(StubServer.Request r) throws Exception {
        User u = user(r);
        String mobile = r.param("mobile");
        if (r.param("realname").isEmpty() && mobile.isEmpty()) {
            throw refusal(400, "invalid_request", "请填写实名信息或手机号");
        }
        if (!r.param("realname").isEmpty()) {
            checkIdCard(required(r, "realid"));
        }
        if (!mobile.isEmpty()) {
            checkSmsCode(mobile, r.param("code"));
        }
        if (!r.param("realname").isEmpty()) {
            setRealName(u, r.param("realname"), required(r, "realid"));
        }
        if (!mobile.isEmpty()) {
            u.phone = mobile;
            u.areaCode = r.param("area_code");
        }
        return new JSONObject().put("status", true).put("userInfo", profile(u).getJSONObject("userInfo"));
    }

    private static Object realNameInfo(StubServer.Request r) throws Exception {
        User u = user(r);
        String plain = new JSONObject().put("realname", u.fullName).put("idcard", u.idCard).toString();
        return new JSONObject().put("mobile", u.phone)
                .put("encrypted_data", java.util.Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- TapTap

    private static void takeTapToken(User u, StubServer.Request r) throws Exception {
        u.taptapId = r.param("kid");
        u.taptapName = "TapTap玩家" + tail(u.taptapId);
        u.tapToken = new JSONObject().put("kid", r.param("kid")).put("mac_key", r.param("mac_key"))
                .put("token_type", r.param("token_type")).put("mac_algorithm", r.param("mac_algorithm"))
                .put("access_token", r.param("tap_access_token").isEmpty() ? r.param("access_token") : r.param("tap_access_token"));
    }

    private static Object tapToken(StubServer.Request r) throws Exception {
        User u = user(r);
        if (u.tapToken == null) {
            throw refusal(400, "no_taptap", "未绑定TapTap账号");
        }
        return u.tapToken;
    }

    private static Object validateTap(StubServer.Request r) throws Exception {
        User u = user(r);
        User owner = identities.get("9:" + required(r, "kid"));
        return new JSONObject().put("status", owner == null || owner == u).put("is_bind", owner == u);
    }

    private static Object bindTap(StubServer.Request r) throws Exception {
        clientId(r);
        User u = user(r);
        String kid = required(r, "kid");
        required(r, "mac_key");
        if (u.guest()) {
            throw refusal(400, "invalid_account", "游客账号请先升级");
        }
        User owner = identities.get("9:" + kid);
        if (owner != null && owner != u) {
            throw refusal(400, "taptap_bound", "该TapTap账号已绑定其他账号");
        }
        identities.put("9:" + kid, u);
        takeTapToken(u, r);
        return new JSONObject().put("taptap_id", u.taptapId).put("taptap_nickname", u.taptapName);
    }

    private static Object tapIdOfUser(StubServer.Request r) throws Exception {
        User u = users.get(required(r, "user_id"));
        if (u == null || u.taptapId.isEmpty()) {
            return new JSONObject().put("status", 0).put("msg", "该用户未绑定TapTap");
        }
        return new JSONObject().put("status", 1).put("id", u.taptapId).put("type", 1);
    }

    // ---- orders and pay

    private static Object createOrder(StubServer.Request r, boolean guest) throws Exception {
        String clientId = clientId(r);
        User u = guest ? tokens.get(r.param("temp_uid")) : tokens.get(r.param("access_token"));
        if (u == null || u.guest() != guest) {
            throw refusal(401, "invalid_token", "登录已失效");
        }
        double amount;
        try {
            amount = Double.parseDouble(r.param("amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return new JSONObject().put("status", false).put("title", "金额错误");
        }
        String orderId = r.param("order_id");
        if (orderId.isEmpty()) {
            return new JSONObject().put("status", false).put("title", "缺少订单号");
        }
        for (JSONObject o : orders.values()) {
            if (o.getString("client_id").equals(clientId) && o.getString("order_id").equals(orderId)) {
                return new JSONObject().put("status", false).put("title", "订单号重复");
            }
        }
        if (u.payLimit != null) {
            return new JSONArray().put(new JSONObject().put("title", "账号受限").put("msg", u.payLimit).put("type", 0));
        }
        if (app(clientId).optInt("need_charge_shiming") != 0 && u.authorizState <= 0) {
            return new JSONArray().put(new JSONObject().put("title", "实名认证").put("msg", "根据国家规定，充值前需要完成实名认证").put("type", 1));
        }
        String id = "XD" + (nextId++);
        String paymentType = r.param("paymentType").isEmpty() ? "alipay" : r.param("paymentType");
        JSONObject order = new JSONObject()
                .put("id", id)
                .put("order_id", orderId)
                .put("client_id", clientId)
                .put("user_id", u.id)
                .put("amount", Math.round(amount * 100))
                .put("appAmount", String.format(Locale.ROOT, "%.2f", amount))
                .put("paymentType", paymentType)
                .put("sid", r.param("sid"))
                .put("role_id", r.param("role_id"))
                .put("product_id", r.param("product_id"))
                .put("ext", r.param("ext"))
                .put("status", "unpaid");
        orders.put(id, order);
        return new JSONObject().put("status", true).put("data", new JSONObject()
                .put("id", id).put("appAmount", order.getString("appAmount")).put("paymentType", paymentType));
    }

    private static JSONObject ownOrder(StubServer.Request r) throws Exception {
        User u = user(r);
        JSONObject order = orders.get(required(r, "order_id"));
        if (order == null || !order.getString("user_id").equals(u.id)) {
            throw refusal(400, "invalid_order", "订单不存在");
        }
        return order;
    }

    private static Object pingppCharge(StubServer.Request r) throws Exception {
        JSONObject order = ownOrder(r);
        String chargeId = "ch_" + newToken().substring(0, 24);
        order.put("charge", chargeId);
        JSONObject app = app(order.getString("client_id"));
        String nonce = newToken().substring(0, 16);
        JSONObject wx = new JSONObject()
                .put("appId", app.getString("wx_appid"))
                .put("partnerId", "1" + digest(order.getString("client_id")).replaceAll("\\D", "0").substring(0, 9))
                .put("prepayId", "wx" + newToken().substring(0, 28))
                .put("nonceStr", nonce)
                .put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000))
                .put("packageValue", "Sign=WXPay");
        // The sign is the upper-case MD5 of this object's JSON text, with no merchant key, in this
        // stub; WeChat Pay signs the sorted key=value pairs with "&key=" and the merchant's API
        // key appended.
        wx.put("sign", digest(wx.toString()).toUpperCase());
        return new JSONObject()
                .put("id", chargeId)
                .put("object", "charge")
                .put("app", app.getString("pingpp_appid"))
                .put("channel", "wx")
                .put("order_no", order.getString("id"))
                .put("amount", order.getLong("amount"))
                .put("currency", "cny")
                .put("subject", r.param("subject").isEmpty() ? "游戏道具" : r.param("subject"))
                .put("body", r.param("body"))
                .put("paid", false)
                .put("livemode", false)
                .put("created", System.currentTimeMillis() / 1000)
                .put("credential", new JSONObject().put("object", "credential").put("wx", wx));
    }

    /** Checks XDServerService's md5 sign (sorted k=v joined by &, no secret) and answers a sandbox order string. */
    private static Object alipayOrder(StubServer.Request r) throws Exception {
        JSONObject order = orders.get(required(r, "id"));
        if (order == null) {
            throw refusal(400, "invalid_order", "订单不存在");
        }
        TreeMap<String, String> signed = new TreeMap<>(r.params);
        for (String device : new String[]{"sign", "did", "system", "sdk_version", "device_model", "IMEI", "ANID",
                "build_serial", "os_version", "app_package"}) {
            signed.remove(device);
        }
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        if (!digest(plain.toString()).equals(r.param("sign"))) {
            throw refusal(400, "invalid_sign", "签名错误");
        }
        if (!order.getString("appAmount").equals(r.param("amount"))) {
            throw refusal(400, "invalid_amount", "金额与订单不符");
        }
        String biz = new JSONObject().put("out_trade_no", order.getString("id"))
                .put("total_amount", order.getString("appAmount")).put("subject", r.param("subject"))
                .put("product_code", "QUICK_MSECURITY_PAY").toString();
        String content = "app_id=2016" + digest(order.getString("client_id")).replaceAll("\\D", "0").substring(0, 12)
                + "&biz_content=" + URLEncoder.encode(biz, "UTF-8")
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&version=1.0";
        // In this stub the sign is the MD5 hex of content, though content says sign_type=RSA2; for
        // RSA2, Alipay expects a Base64 RSA signature over SHA-256 of the sorted parameters.
        String sign = digest(content);
        alipaySigns.add(sign);
        return new JSONObject().put("env", "sandbox").put("orderStr", content + "&sign=" + sign);
    }

    // ---- helpers

    private static void route(String path, String method, Handler handler) {
        StubServer.route(path, r -> {
            Object body;
            int status = 200;
            try {
                if (!method.equals(r.method)) {
                    throw refusal(405, "method_not_allowed", r.method + " not allowed");
                }
                synchronized (XdApi.class) {
                    body = handler.answer(r);
                }
            } catch (Refusal e) {
                status = e.status;
                body = e.body;
            } catch (Exception e) {
                status = 500;
                body = "{\"error\":\"server_error\",\"error_description\":\"" + e.getClass().getSimpleName() + "\"}";
            }
            if (body instanceof byte[]) {
                byte[] bytes = (byte[]) body;
                r.exchange.getResponseHeaders().set("Content-Type", "image/png");
                r.exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream os = r.exchange.getResponseBody()) {
                    os.write(bytes);
                }
            } else {
                r.send(status, body);
            }
        });
    }

    private static Refusal refusal(int status, String error, String description) throws Exception {
        return new Refusal(status, new JSONObject().put("error", error).put("error_description", description));
    }

    private static String required(StubServer.Request r, String name) throws Exception {
        String value = r.param(name);
        if (value.isEmpty()) {
            throw refusal(400, "invalid_request", "缺少参数 " + name);
        }
        return value;
    }

    private static String clientId(StubServer.Request r) throws Exception {
        return required(r, "client_id");
    }

    /** The user of the request's token (access_token or Bearer); 401 when unknown. */
    private static User user(StubServer.Request r) throws Exception {
        User u = tokens.get(r.token());
        if (u == null) {
            throw refusal(401, "invalid_token", "登录已失效，请重新登录");
        }
        return u;
    }

    private static User newUser(String site, String name, String clientId) {
        User u = new User();
        u.id = site.isEmpty() ? newToken() : String.valueOf(nextId++);
        u.site = site;
        u.name = name;
        u.clientId = clientId;
        u.antiAddictionToken = "fcm" + newToken().substring(0, 29);
        users.put(u.id, u);
        return u;
    }

    private static JSONObject tokenAnswer(User u) throws Exception {
        String token = newToken();
        tokens.put(token, u);
        return new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("user_id", u.id).put("site", u.site);
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String tail(String s) {
        return s.length() <= 4 ? s : s.substring(s.length() - 4);
    }

    static String digest(String s) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small PNG showing the digits of text as seven-segment figures (no fonts needed). */
    private static byte[] png(StubServer.Request r, String text) throws IOException {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] bars = {{2, 0, 8, 2}, {10, 2, 2, 8}, {10, 12, 2, 8}, {2, 20, 8, 2}, {0, 12, 2, 8}, {0, 2, 2, 8}, {2, 10, 8, 2}};
        BufferedImage image = new BufferedImage(Math.max(1, text.length()) * 16 + 8, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x33, 0x33, 0x33));
        for (int i = 0; i < text.length(); i++) {
            int digit = Character.isDigit(text.charAt(i)) ? text.charAt(i) - '0' : Math.abs(text.charAt(i)) % 10;
            for (int s = 0; s < 7; s++) {
                if ((segments[digit] >> s & 1) == 1) {
                    g.fillRect(6 + i * 16 + bars[s][0], 4 + bars[s][1], bars[s][2], bars[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
