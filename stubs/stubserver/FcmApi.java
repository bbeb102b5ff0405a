/*
 * Serves the anti-addiction endpoints under /v3/fcm on StubServer once register has run, and keeps
 * all state in static maps: tokens ties each bearer token made by the authorizations call to a
 * user id, and players holds each user's Player record. The play-log, pay and web socket endpoints
 * look the token up first and answer 401 without one, so a client must authorize before calling
 * them; config and server time need no token. Play logs add their segments' seconds to a trial
 * total or to today's total, and pays add to the month's total. Both totals are keyed by dates on
 * the shifted clock of now(), which setTime moves for every date check. setAccountType and
 * endSessions let a test change a player's type or drop their tokens.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the anti-addiction server (/v3/fcm/... on the XD SDK host): authorizes players with a token (for an
 * XD user's anti-addiction token, the account type follows that user's real-name state), hands
 * out the protection config and its clock, counts the play logs' seconds against each player's allowance (a
 * minor's day: 90 minutes, 3 hours on holidays, none from 22:00 to 8:00 Beijing time; a player not verified: a
 * 60-minute trial in all) and checks and records a minor's pays. State is in memory.
 */
public final class FcmApi {
    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    private static final int NO_IDENTIFY_TIME = 3600;
    private static final int CHILD_COMMON_TIME = 90 * 60;
    private static final int CHILD_HOLIDAY_TIME = 3 * 3600;
    private static final String NIGHT_START = "22:00";
    private static final String NIGHT_END = "08:00";

    /** A player: account type (0 unknown, 1-3 minor by age group, 4 adult, 5 not verified), play and pays. */
    private static final class Player {
        volatile int accountType = 5;
        long trialCost;
        final Map<String, Long> dayCost = new ConcurrentHashMap<>();
        final Map<String, Long> monthPaid = new ConcurrentHashMap<>();
    }

    private static final Map<String, Player> players = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static volatile long clockOffset = 0;

    private FcmApi() {
    }

    /** An endpoint that may throw org.json's checked JSONException. */
    private interface Endpoint {
        void handle(StubServer.Request r) throws Exception;
    }

    private static void route(String path, Endpoint endpoint) {
        StubServer.route(path, r -> {
            try {
                endpoint.handle(r);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    static void register() {
        route("/v3/fcm/authorizations", FcmApi::authorizations);
        route("/v3/fcm/get_config", FcmApi::getConfig);
        route("/v3/fcm/get_server_time", r -> r.send(200, new JSONObject().put("timestamp", now())));
        route("/v3/fcm/set_play_log", FcmApi::setPlayLog);
        route("/v3/fcm/check_pay", FcmApi::checkPay);
        route("/v3/fcm/submit_pay", FcmApi::submitPay);
        route("/v3/fcm/ws", FcmApi::webSocket);
    }

    /** Records a player's verified identity (what the real-name check would tell this server). */
    public static void setAccountType(String userId, int accountType) {
        player(userId).accountType = accountType;
    }

    /** Sets this server's clock (milliseconds); it runs on from there. */
    public static void setTime(long millis) {
        clockOffset = millis - System.currentTimeMillis();
    }

    /** Ends a player's sessions (as a sign-in elsewhere would): requests with the old tokens get 401. */
    public static void endSessions(String userId) {
        tokens.values().removeIf(userId::equals);
    }

    /** This server's clock (milliseconds). */
    public static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static Player player(String userId) {
        return players.computeIfAbsent(userId, id -> new Player());
    }

    private static void error(StubServer.Request r, int status, String msg) throws Exception {
        r.send(status, new JSONObject().put("code", status).put("msg", msg));
    }

    /** The player of the request's bearer token, or null after answering 401. */
    private static Player authorized(StubServer.Request r) throws Exception {
        String userId = tokens.get(r.token());
        if (userId == null) {
            error(r, 401, "invalid token");
            return null;
        }
        return player(userId);
    }

    private static void authorizations(StubServer.Request r) throws Exception {
        String userId = r.param("userId");
        if (!"POST".equals(r.method) || userId.isEmpty()) {
            error(r, 400, "userId required");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        JSONObject xdUser = XdApi.profileByAntiAddictionToken(userId);
        if (xdUser != null) {
            player(userId).accountType = accountType(xdUser);
        }
        int region = r.param("region").isEmpty() ? 0 : Integer.parseInt(r.param("region"));
        r.send(200, new JSONObject().put("accessToken", token).put("accountType", player(userId).accountType)
                // Region is the SIM operator's country code; 460 is China, 0 none known.
                .put("foreign", region != 0 && region != 460));
    }

    /** An XD user's account type: 5 if not verified, else by the age of the id number's birth date (at this clock). */
    private static int accountType(JSONObject xdUser) {
        JSONObject info = xdUser.optJSONObject("userInfo");
        String idCard = info == null ? "" : info.optString("idCardNumber");
        if (xdUser.optInt("authoriz_state") != 1 || idCard.length() != 18 && idCard.length() != 15) {
            return 5;
        }
        String birth = idCard.length() == 18 ? idCard.substring(6, 14) : "19" + idCard.substring(6, 12);
        int age = (Integer.parseInt(day(now(), "%d%02d%02d")) - Integer.parseInt(birth)) / 10000;
        return age < 8 ? 1 : age < 16 ? 2 : age < 18 ? 3 : 4;
    }

    private static void getConfig(StubServer.Request r) throws Exception {
        Calendar calendar = Calendar.getInstance(ZONE);
        calendar.setTimeInMillis(now());
        JSONArray holidays = new JSONArray();
        for (int year = calendar.get(Calendar.YEAR); year <= calendar.get(Calendar.YEAR) + 1; year++) {
            holidays.put(String.format(Locale.US, "%d-01-01", year));
            for (int day = 1; day <= 5; day++) {
                holidays.put(String.format(Locale.US, "%d-05-%02d", year, day));
            }
            for (int day = 1; day <= 7; day++) {
                holidays.put(String.format(Locale.US, "%d-10-%02d", year, day));
            }
        }
        JSONArray feedBack = new JSONArray();
        String night = "根据国家相关规定，每日 22 点至次日 8 点为健康保护时段，当前无法进入游戏。";
        for (int type : new int[]{1, 2, 3}) {
            feedBack.put(tip(type, 5, "健康游戏提示", night));
            feedBack.put(tip(type, 6, "健康游戏提示", "您今日已累计游戏 ${remaining} 分钟，已达今日上限，请注意休息。"));
        }
        for (int type : new int[]{0, 5}) {
            feedBack.put(tip(type, 5, "", ""));
            feedBack.put(tip(type, 6, "健康游戏提示", "您的游戏体验时间（${remaining} 分钟）已用完，登记实名信息后可继续游戏。"));
            feedBack.put(tip(type, 7, "健康游戏提示", "您当前未登记实名信息，可体验游戏 ${remaining} 分钟。"));
            feedBack.put(tip(type, 8, "健康游戏提示", "您的游戏体验时间还剩余 ${remaining} 分钟，登记实名信息后可继续游戏。"));
            feedBack.put(tip(type, 9, "健康游戏提示", "您的游戏体验时间已用完，登记实名信息后可继续游戏。"));
            feedBack.put(tip(type, 10, "健康游戏提示", night));
        }
        r.send(200, new JSONObject()
                .put("childProtectedConfig", new JSONObject().put("nightStrictStart", NIGHT_START).put("nightStrictEnd", NIGHT_END)
                        .put("noIdentifyTime", NO_IDENTIFY_TIME).put("childHolidayTime", CHILD_HOLIDAY_TIME)
                        .put("childCommonTime", CHILD_COMMON_TIME))
                .put("holiday", holidays)
                .put("feedBack", feedBack));
    }

    private static JSONObject tip(int accountType, int kind, String title, String description) throws Exception {
        return new JSONObject().put("accountType", accountType).put("type", kind).put("title", title).put("description", description);
    }

    private static String day(long millis, String pattern) {
        Calendar c = Calendar.getInstance(ZONE);
        c.setTimeInMillis(millis);
        return String.format(Locale.US, pattern, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static boolean isHoliday(long millis) {
        String monthDay = day(millis, "%1$d-%2$02d-%3$02d").substring(5);
        return monthDay.equals("01-01") || monthDay.compareTo("05-01") >= 0 && monthDay.compareTo("05-05") <= 0
                || monthDay.compareTo("10-01") >= 0 && monthDay.compareTo("10-07") <= 0;
    }

    private static int secondOfDay(long millis) {
        Calendar c = Calendar.getInstance(ZONE);
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    /** Seconds from the time to 22:00 Beijing time; 0 between 22:00 and 8:00. */
    private static int secondsToNight(long millis) {
        int second = secondOfDay(millis);
        return second >= 22 * 3600 || second < 8 * 3600 ? 0 : 22 * 3600 - second;
    }

    private static void setPlayLog(StubServer.Request r) throws Exception {
        Player player = authorized(r);
        if (player == null) {
            return;
        }
        JSONObject body = r.json();
        JSONArray segments = body == null ? null : body.optJSONArray("serverTimes");
        if (segments == null) {
            error(r, 400, "serverTimes required");
            return;
        }
        long now = now();
        String today = day(now, "%d-%02d-%02d");
        long played = 0;
        for (int i = 0; i < segments.length(); i++) {
            JSONArray segment = segments.getJSONArray(i);
            played += Math.max(0, segment.getLong(1) - segment.getLong(0));
        }
        int type = player.accountType;
        long cost;
        synchronized (player) {
            if (type == 0 || type == 5) {
                cost = player.trialCost += played;
            } else {
                cost = player.dayCost.merge(today, played, Long::sum);
            }
        }
        boolean checkUser = Boolean.parseBoolean(r.param("checkUser"));
        JSONObject result = new JSONObject().put("costTime", cost).put("checkUser", checkUser);
        if (type == 4) {
            // No limit: the rest of the day.
            r.send(200, result.put("restrictType", 0).put("remainTime", 24 * 3600 - secondOfDay(now))
                    .put("title", "").put("description", ""));
            return;
        }
        int allowance = type == 0 || type == 5 ? NO_IDENTIFY_TIME : isHoliday(now) ? CHILD_HOLIDAY_TIME : CHILD_COMMON_TIME;
        int left = (int) Math.max(0, allowance - cost);
        int toNight = secondsToNight(now);
        int restrictType = toNight > left ? 2 : 1;
        int remainTime = Math.min(left, toNight);
        int minutes = (remainTime + 59) / 60;
        String description;
        if (restrictType == 1) {
            description = remainTime > 0 ? "距离健康保护时段（22:00 至次日 8:00）还有 " + minutes + " 分钟，请合理安排游戏时间。"
                    : "根据国家相关规定，每日 22 点至次日 8 点为健康保护时段，当前无法进入游戏。";
        } else {
            description = remainTime > 0 ? "您今日游戏时间还剩余 " + minutes + " 分钟，请注意适当休息。"
                    : "您今日游戏时间已用完，请注意休息。";
        }
        if (checkUser) {
            description = "您今日已累计游戏 ${remaining} 分钟。" + description;
        }
        r.send(200, result.put("restrictType", restrictType).put("remainTime", remainTime)
                .put("title", "健康游戏提示").put("description", description));
    }

    /** A minor's pay limits in fen: 8-16 (type 2) 50 yuan a pay, 200 a month; 16-18 (type 3) 100 and 400. */
    private static void checkPay(StubServer.Request r) throws Exception {
        Player player = authorized(r);
        if (player == null) {
            return;
        }
        long amount = amount(r);
        if (amount <= 0) {
            return;
        }
        int type = player.accountType;
        String refused = null;
        if (type == 0 || type == 5) {
            refused = "根据国家相关规定，未登记实名信息的用户不能充值。";
        } else if (type == 1) {
            refused = "根据国家相关规定，未满 8 周岁的用户不能充值。";
        } else if (type == 2 || type == 3) {
            long single = type == 2 ? 5000 : 10000;
            long month = type == 2 ? 20000 : 40000;
            long paid = player.monthPaid.getOrDefault(day(now(), "%d-%02d"), 0L);
            if (amount > single) {
                refused = "根据国家相关规定，您单次充值不能超过 " + single / 100 + " 元。";
            } else if (paid + amount > month) {
                refused = "根据国家相关规定，您本月充值不能超过 " + month / 100 + " 元，本月还可充值 " + String.format(Locale.US, "%.2f", (month - paid) / 100.0) + " 元。";
            }
        }
        JSONObject result = new JSONObject().put("allow", refused == null);
        if (refused != null) {
            result.put("title", "健康消费提示").put("description", refused);
        }
        r.send(200, result);
    }

    /** The pay request's amount in fen; a missing or non-positive one is answered 400 here. */
    private static long amount(StubServer.Request r) throws Exception {
        long amount = r.param("amount").isEmpty() ? -1 : Long.parseLong(r.param("amount"));
        if (amount <= 0) {
            error(r, 400, "amount required");
        }
        return amount;
    }

    private static void submitPay(StubServer.Request r) throws Exception {
        Player player = authorized(r);
        if (player == null) {
            return;
        }
        long amount = amount(r);
        if (amount <= 0) {
            return;
        }
        long total = player.monthPaid.merge(day(now(), "%d-%02d"), amount, Long::sum);
        r.send(200, new JSONObject().put("monthPaid", total));
    }

    /**
     * The web socket: answers the upgrade itself on the connection's raw streams (the JDK server has no upgrade;
     * the build opens its package for this), then answers pings and the close.
     */
    private static void webSocket(StubServer.Request r) throws Exception {
        if (authorized(r) == null) {
            return;
        }
        String key = r.header("Sec-WebSocket-Key");
        if (!"websocket".equalsIgnoreCase(r.header("Upgrade")) || key.isEmpty()) {
            error(r, 400, "web socket upgrade required");
            return;
        }
        Object exchange = field(r.exchange, "impl");
        InputStream in = (InputStream) field(exchange, "ris");
        OutputStream out = (OutputStream) field(exchange, "ros");
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        DataInputStream frames = new DataInputStream(in);
        while (true) {
            int first = frames.read();
            if (first == -1) {
                return;
            }
            int opcode = first & 0x0f;
            int length = frames.readUnsignedByte() & 0x7f;
            if (length == 126) {
                length = frames.readUnsignedShort();
            } else if (length == 127) {
                length = (int) frames.readLong();
            }
            byte[] mask = new byte[4];
            frames.readFully(mask);
            byte[] payload = new byte[length];
            frames.readFully(payload);
            for (int i = 0; i < length; i++) {
                payload[i] ^= mask[i % 4];
            }
            if (opcode == 0x8 || opcode == 0x9) {
                // close is echoed, ping answered with pong (server frames are not masked)
                out.write(0x80 | (opcode == 0x8 ? 0x8 : 0xA));
                out.write(length);
                out.write(payload);
                out.flush();
                if (opcode == 0x8) {
                    return;
                }
            }
        }
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
