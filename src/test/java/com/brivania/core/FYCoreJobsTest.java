/*
 * Robolectric tests for the core library's bootstrap, config, URL selection, signing, OAID lookup,
 * storage, resource lookup and small helpers and timers. Most of these classes are process-wide
 * singletons, so setUp nulls their static instance fields through reflection before every test,
 * and also clears the two cached OAID values. Each test then builds fresh instances and checks
 * only observable results. The md5 helper produces the lowercase hex digest used to compute the
 * signatures the library is expected to return.
 */
package com.brivania.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.brivania.cedar.FYCedar;
import com.brivania.core.api.FYOAIDControllerInterface;
import com.brivania.core.base.FYAPP;
import com.brivania.core.base.FYApplication;
import com.brivania.core.manager.FYCUrlService;
import com.brivania.core.manager.FYCoreConfigManager;
import com.brivania.core.manager.FYCoreUrlManager;
import com.brivania.core.model.FYResponse;
import com.brivania.core.utils.FYAESUtil;
import com.brivania.core.utils.FYOAIDHelper;
import com.brivania.core.utils.FYOAIDUtil;
import com.brivania.core.utils.FYResUtils;
import com.brivania.core.utils.FYSignUtils;
import com.brivania.core.utils.FYStorageUtils;
import com.brivania.core.utils.FYStringUtils;
import com.brivania.core.utils.FYTimeUtils;
import com.brivania.core.utils.FYTimer;
import com.brivania.core.utils.FYTimerPlus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Jobs B1-B3, B6 and B9-B12 of the FY core library. */
@RunWith(RobolectricTestRunner.class)
public class FYCoreJobsTest {

    /**
     * Comes from the test manifest, which the first test asserts is an FYApplication.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this reset a config or URL service built by an earlier test would keep its
        // fields and break the expectations below.
        for (Class<?> c : new Class<?>[]{FYCoreConfigManager.class, FYCUrlService.class, FYOAIDUtil.class, FYOAIDHelper.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Clears both OAID caches so the OAID test has to fetch a value again instead of reading a
        // leftover one.
        ReflectionHelpers.setStaticField(FYOAIDUtil.class, "mOaid", null);
        ReflectionHelpers.setStaticField(FYOAIDHelper.class, "mOAID", "");
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 32
     * characters; %02x turns a negative byte such as -1 into "ff".
     */
    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** B1: the manifest's FYApplication hands itself to FYAPP, which follows the top activity. */
    @Test
    public void bootstrapHoldsApplicationAndTopActivity() {
        assertTrue(app instanceof FYApplication);
        assertSame(app, FYApplication.getInstance());
        assertSame(app, FYAPP.getInstance().getApplication());
        // setup() drives the activity to resumed, which is when FYAPP is expected to record it as
        // top.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertSame(activity.get(), FYAPP.getInstance().getTopActivity());
        // After destroy the top activity must be cleared, not left pointing at a dead activity.
        activity.pause().stop().destroy();
        assertNull(FYAPP.getInstance().getTopActivity());
    }

    /** B2: stored settings win over manifest meta-data (numbers read as text); fields refresh on init. */
    @Test
    public void gameConfigReadsStorageThenMetaData() {
        Bundle meta = new Bundle();
        meta.putInt("FY_GAME_APPID", 1001);
        meta.putString("FY_GAME_EXTRA_JSON", "{\"game_issued\":\"2\"}");
        meta.putString("FY_PLATFORM_ACTIVITY", "com.game.Main");
        // The meta-data is injected into the shadow package info before getInstance, so the first
        // read of the singleton sees it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        FYCoreConfigManager config = FYCoreConfigManager.getInstance();
        // The integer 1001 from meta-data comes back as the string "1001", and a missing key comes
        // back as "".
        assertEquals("1001", config.FY_GAME_APPID);
        assertEquals("", config.FY_GAME_CHANNELID);
        assertEquals("2", config.getGameExtra("game_issued"));
        assertEquals("", config.getGameExtra("other"));
        assertEquals("com.game.Main", config.getPlatformActivity(app));
        // The setters only store values; the public fields keep the meta-data values until init()
        // re-reads storage.
        config.setGameAppId("2002");
        config.setGameChannelId("store");
        assertEquals("1001", config.FY_GAME_APPID);
        config.init();
        assertEquals("2002", config.FY_GAME_APPID);
        assertEquals("store", config.FY_GAME_CHANNELID);
        // An empty stored app id counts as unset, so init() falls back to the meta-data value
        // again.
        config.setGameAppId("");
        config.init();
        assertEquals("1001", config.FY_GAME_APPID);
        assertEquals("0", config.getDebug());
    }

    /** B3: the config-server URL follows the environment, the dev URL map and game_issued. */
    @Test
    public void coreUrlFollowsEnvironment() {
        FYCUrlService service = FYCUrlService.getInstance();
        FYCoreUrlManager urls = FYCoreUrlManager.getInstance();
        // The production URL is the default when no environment type has been set.
        assertEquals("https://gate.sdk-config.example/open/getConfig", urls.coreUrl());
        service.setEnvironmentType("dev");
        assertEquals("http://dev-gate.sdk-config.example/open/getConfig", urls.coreUrl());
        // The dev URL map wins over the built-in dev URL, but switching to "sit" below shows it
        // does not affect other environments.
        service.setDevURLMap(new HashMap<>(Collections.singletonMap("FY_CORE_URL", "http://127.0.0.1:9/c")));
        assertEquals("http://127.0.0.1:9/c", urls.coreUrl());
        service.setEnvironmentType("sit");
        assertEquals("https://sit-gate.sdk-config.example/open/getConfig", urls.coreUrl());
        service.setEnvironmentType("prod");
        // game_issued "2" only reaches the URL choice after init() refreshes the config, and then
        // the oversea production URL is chosen.
        FYCoreConfigManager.getInstance().setGameExtraJson("{\"game_issued\":\"2\"}");
        FYCoreConfigManager.getInstance().init();
        assertEquals(FYCoreUrlManager.FY_CORE_OVERSEA_PRO_URL, urls.coreUrl());
    }

    /** B6: sorted k=v pairs, URL-encoded as one string, then "&key", md5; the key is the given one unless
     *  it decrypts under FYCedar's native secret. */
    @Test
    public void signingSortsEncodesAndUsesTheKey() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("b", "x y");
        params.put("a", "中&=");
        params.put("c", null);
        // Worked value: the pairs sorted by key are "a=中&=", "b=x y" and "c=" (null becomes
        // empty), joined as "a=中&=&b=x y&c=". The whole string is then form-encoded: '=' becomes
        // %3D, '&' becomes %26, space becomes '+' and 中 becomes %E4%B8%AD.
        String encoded = "a%3D%E4%B8%AD%26%3D%26b%3Dx+y%26c%3D";
        assertEquals(md5(encoded + "&key"), FYSignUtils.sign(params, "key"));
        assertEquals(md5(encoded + "&abc"), FYSignUtils.sign(params, "abc"));
        // A key that decrypts under FYCedar's secret is replaced by its plaintext, so the hash
        // ends in "&real" rather than the ciphertext.
        assertEquals(md5(encoded + "&real"), FYSignUtils.sign(params, FYAESUtil.encrypt("real", FYCedar.getSecret())));
        // An empty map gives an empty string, not the hash of "&key".
        assertEquals("", FYSignUtils.sign(new HashMap<String, String>(), "key"));

        // rsaSign takes a Base64 PKCS#8 private key and signs the MD5 hex of the encoded pairs
        // with SHA256withRSA; no "&key" suffix is involved.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // c now has a value, so the signed string ends in "c%3D1" instead of "c%3D".
        params.put("c", "1");
        String rsa = FYSignUtils.rsaSign(params, Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP));
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(pair.getPublic());
        verify.update(md5("a%3D%E4%B8%AD%26%3D%26b%3Dx+y%26c%3D1").getBytes("UTF-8"));
        assertTrue(verify.verify(Base64.decode(rsa, Base64.DEFAULT)));
    }

    /** B9: the OAID comes from the MSA SDK through the top activity, then from memory and storage. */
    @Test
    public void oaidIsReadOnceThenCached() {
        final StringBuilder result = new StringBuilder();
        FYOAIDControllerInterface listener = new FYOAIDControllerInterface() {
            @Override
            public void onOAIDGetComplete(String oaid) {
                result.append("ok:").append(oaid).append(';');
            }

            @Override
            public void onOAIDGetError(String msg) {
                result.append("error:").append(msg).append(';');
            }
        };
        // No activity has been started yet, so the lookup cannot run and the listener gets the
        // error callback.
        FYOAIDUtil.getInstance().getOAID(listener);
        assertEquals("error:设备获取oaid失败,反射失败;", result.toString());

        // With an activity now on top the lookup can succeed; its value is expected to be written
        // to storage under FYCORE_OAID_ID_STORAGE_KEY.
        Robolectric.buildActivity(Activity.class).setup();
        result.setLength(0);
        FYOAIDUtil.getInstance().getOAID(listener);
        String oaid = new FYStorageUtils().getString(FYOAIDUtil.FYCORE_OAID_ID_STORAGE_KEY);
        assertFalse(oaid.isEmpty());
        assertEquals("ok:" + oaid + ";", result.toString());
        // The second call returns the cached value directly and still reports it to the listener,
        // hence two "ok" entries.
        assertEquals(oaid, FYOAIDUtil.getInstance().getOAID(listener));
        assertEquals("ok:" + oaid + ";ok:" + oaid + ";", result.toString());
    }

    /** B10: plain values, maps and lists as JSON, and the encrypted round trips. */
    @Test
    public void storageKeepsValuesAndEncryptsOnRequest() {
        FYStorageUtils storage = new FYStorageUtils();
        storage.setString("s", "v");
        storage.setInteger("i", 7);
        storage.setFloat("f", 1.5f);
        storage.setBool("b", true);
        assertEquals("v", storage.getString("s"));
        // Missing keys read back as "" rather than null.
        assertEquals("", storage.getString("none"));
        assertEquals(7, storage.getInteger("i"));
        assertEquals(1.5f, storage.getFloat("f"), 0f);
        assertTrue(storage.getBool("b"));
        storage.removeValue("s");
        assertEquals("", storage.getString("s"));

        Map<String, Object> map = new HashMap<>();
        map.put("n", 1);
        map.put("inner", new HashMap<>(Collections.singletonMap("list", Arrays.asList("x", 2))));
        storage.setMap("m", map);
        // The nested map and list are stored as JSON and come back equal, including the Integer
        // values 1 and 2.
        assertEquals(map, storage.getMap("m"));
        storage.setMapItem("m", "k", "v");
        assertEquals("v", storage.getMapItem("m", "k"));
        storage.removeMapItem("m", "k");
        assertNull(storage.getMapItem("m", "k"));

        // setListItem appends without removing duplicates, giving [x, y, x]; removing by value
        // drops only the first "x", leaving [y, x].
        storage.setListItem("l", "x");
        storage.setListItem("l", "y");
        storage.setListItem("l", "x");
        storage.removeListItem("l", "x");
        assertEquals(Arrays.asList("y", "x"), storage.getList("l"));
        // Removing index 0 leaves [x]; reading past the end gives null, not an exception.
        storage.removeListItem("l", 0);
        assertEquals("x", storage.getListItem("l", 0));
        assertNull(storage.getListItem("l", 1));

        storage.setEncryptString("e", "pw", "secret text");
        // The stored text is ciphertext, and decrypting with the wrong password gives "" for
        // strings and null for maps.
        assertNotEquals("secret text", storage.getString("e"));
        assertEquals("secret text", storage.getDecryptString("e", "pw"));
        assertEquals("", storage.getDecryptString("e", "other"));
        storage.setEncryptMap("em", map, "pw");
        // Not even the key names of the map show through in the stored value.
        assertFalse(storage.getString("em").contains("inner"));
        assertEquals(map, storage.getDecryptMap("em", "pw"));
        assertNull(storage.getDecryptMap("em", "other"));
    }

    /** B11: resources by name in the app's package, through getIdentifier and R reflection. */
    @Test
    public void resourcesAreFoundByName() {
        // Lookups go through the app's own package; unknown names give 0 and an empty name gives
        // "".
        int id = FYResUtils.getStringId("fybase_net_error_cn");
        assertNotEquals(0, id);
        assertEquals("网络异常，请检查网络连接", FYResUtils.getStringRes("fybase_net_error_cn"));
        assertEquals("", FYResUtils.getStringRes(""));
        assertEquals(0, FYResUtils.getLayoutId("fybase_none"));
        assertEquals(0, FYResUtils.getStyleable("fybase_none"));
    }

    /** B12: string and time helpers, the result envelope, and both timers ticking to their finish. */
    @Test
    public void helpersAndTimers() throws Exception {
        String uuid = FYStringUtils.getRandomUUID();
        // 32 lowercase hex digits, i.e. a UUID without its dashes.
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertNotEquals(uuid, FYStringUtils.getRandomUUID());
        assertTrue(FYStringUtils.isJSON("[1]"));
        assertFalse(FYStringUtils.isJSON("{x"));
        assertTrue(FYStringUtils.isInteger("-12"));
        assertFalse(FYStringUtils.isInteger("1.5"));
        // 365 days plus 12 hours after the epoch is noon on 1 January 1971 UTC, so the year is
        // 1971 in any time zone within 12 hours of UTC.
        assertEquals("1971", FYTimeUtils.format(365L * 86400 + 43200, "yyyy"));
        // The timestamp is in seconds; a one-second tolerance covers a second boundary between the
        // two reads.
        assertTrue(Math.abs(Long.parseLong(FYTimeUtils.getTimestamp()) - System.currentTimeMillis() / 1000) <= 1);

        FYResponse response = new FYResponse();
        // A new response defaults to the failure status, which the JSON below shows as -1.
        assertEquals("失败", response.getMessage());
        assertEquals("成功", new FYResponse(FYResponse.SUCCESS, null).getMessage());
        response.setDataValue("k", 1);
        // Null data values are dropped, so only "k" appears in the serialized data object.
        response.setDataValue("n", null);
        JSONObject json = new JSONObject(response.toJSON());
        assertEquals(-1, json.getInt("status"));
        assertEquals("{\"k\":1}", json.getJSONObject("data").toString());

        final StringBuilder timer = new StringBuilder();
        final StringBuilder timerPlus = new StringBuilder();
        FYTimer t = new FYTimer();
        // With a 2 second finish each timer is expected to tick once and then finish, recorded as
        // "tF".
        t.setFinishSecond(2);
        t.setListener(new FYTimer.FYTimerListener() {
            public void onTick() { timer.append('t'); }
            public void onFinish() { timer.append('F'); }
        });
        FYTimerPlus p = new FYTimerPlus();
        p.setFinishSecond(2);
        p.setListener(new FYTimerPlus.FYTimerPlusListener() {
            public void onTick() { timerPlus.append('t'); }
            public void onFinish() { timerPlus.append('F'); }
        });
        t.start();
        p.start();
        // Idles the main looper for up to about 4 seconds (400 rounds of 10 ms) until both timers
        // have finished.
        for (int i = 0; i < 400 && (timer.indexOf("F") < 0 || timerPlus.indexOf("F") < 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // no onTick comes after onFinish
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tF", timer.toString());
        assertEquals("tF", timerPlus.toString());
        // The current second stops at the finish second instead of counting past it.
        assertEquals(2, t.getCurrentSecond());
    }

    /** B12: isInteger needs at least one digit. */
    @Test
    public void isIntegerNeedsADigit() {
        assertFalse(FYStringUtils.isInteger(""));
        assertFalse(FYStringUtils.isInteger("-"));
    }

    /** B12: getMonth counts from 1, and below API 26 format keeps its pattern. */
    @Test
    public void monthFromOneAndPatternBelowApi26() {
        assertEquals(String.valueOf(LocalDate.now().getMonthValue()), FYTimeUtils.getMonth());
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 25 takes the pre-API-26 formatting path; the finally block restores
        // it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals("1971", FYTimeUtils.format(365L * 86400 + 43200, "yyyy"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
