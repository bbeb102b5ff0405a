/*
 * Reads the JSON asset file adConfig for a channel and a channel name, keeps them in static
 * fields, and forwards init, debug-flag and event calls by reflection to an ad SDK class that may
 * be absent from the build. initAdSdk is expected to run first. Until it or the getters fill both
 * channel fields, isChannelInvalid makes sendEvent, sendIsDebug and sendRegisterEventWithUniqueId
 * return without doing anything. A channel name returned by an optional channel library looked up
 * by reflection takes priority over the one in the config file. Each reflective call catches its
 * exceptions and only logs them, so a missing library does not stop the caller.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 广告sdk
public class AdSdkUtill {

    private static final String TAG = "AdSdkUtil";

    /**
     * Static, so one value is shared by all callers in the process. It is set by initAdSdk or
     * lazily by getAdChannel and getChannelName, and isChannelInvalid checks it.
     */
    private static String channel;
    private static String channelName;

    public static final int EVENT_UNIQUE_ID = 19;
    /**
     * Sent by sendRegisterEventWithUniqueId: 20 only for a uniqueId not seen before on this
     * device, and 14 on every call.
     */
    public static final int EVENT_REGISTER = 20; // 注册事件
    public static final int EVENT_LOGIN = 14; // 登陆事件

    public static final int EVENT_ON_PAUSE = 26;// 后台事件
    public static final int EVENT_ON_RESUME = 25;// 前台事件

    /**
     * 初始化广告sdk
     * @param applicationContext
     * @param xdClientId 新东client_id
     * @return
     */
    public static String initAdSdk(Context applicationContext, String xdClientId) {

        // Returns null without touching the static fields when the asset cannot be read.
        // isChannelInvalid then still reports invalid unless the getters filled the fields.
        String adConfig = getSDKConfig(applicationContext);

        if (adConfig == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(adConfig);
            // getString throws JSONException when a key is missing, which skips the steps below. A
            // missing channel leaves both fields as they were; a missing channelName leaves
            // channel set but channelName unchanged.
            channel = jsonObject.getString("channel");

            // 优先使用字节系渠道
            String channelDance = readByteDanceChannel(applicationContext);
            if (!TextUtils.isEmpty(channelDance)) {
                channelName = channelDance;
            } else {
                channelName = jsonObject.getString("channelName");
            }

            boolean isDebug = jsonObject.optBoolean("isDebug");
            // sendIsDebug checks isChannelInvalid itself, so the flag reaches the SDK only because
            // both fields were just set.
            sendIsDebug(isDebug);
        } catch (JSONException e) {
            Log.e(TAG, " AdSdk 配置文件格式出错");
        }

        // With a missing or empty field the ad SDK is not initialised, but the channel name,
        // possibly null, is still returned to the caller.
        if (isChannelInvalid()) {
            return channelName;
        }

        try {
            Log.d(TAG, " get channel = " + channel + " channelName = " + channelName);

            // The class is looked up by name so the ad SDK jar is optional. Any failure, including
            // a missing class or an exception thrown inside init, is only logged.
            Class xdAdSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method initMethod = xdAdSdkClass.getMethod("init",
                    Context.class, String.class, String.class, String.class);
            initMethod.invoke(null, applicationContext, xdClientId, channel, channelName);
        } catch (Exception e) {
            Log.e(TAG, "未导入AdSdk jar包");
        }

        return channelName;
    }

    /**
     * 前后台事件
     * @param eventId
     * @param context
     */
    public static void sendSessionEvent(int eventId, Context context) {
        // Unlike sendEvent, this does not check isChannelInvalid, so it is forwarded even before
        // initAdSdk has run.
        try {
            Log.d(TAG, " send SessionEvent = " + eventId);

            Class xdAdSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method eventMethod = xdAdSdkClass.getMethod("logSessionAction", int.class, Context.class);
            eventMethod.invoke(null, eventId, context);
        } catch (Exception e) {
            Log.e(TAG, " send session event error = " + e);
        }
    }

    /**
     * 普通事件
     * @param eventId
     * @param parameter
     */
    public static void sendEvent(int eventId, String parameter) {
        try {
            if (isChannelInvalid()) return;

            Log.d(TAG, " send Event = " + eventId);

            Class xdAdSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method eventMethod = xdAdSdkClass.getMethod("logAction", int.class, String.class);
            eventMethod.invoke(null, eventId, parameter);
        } catch (Exception e) {
            Log.e(TAG, " send session event error = " + e);
        }
    }

    /**
     * Forwards the debug flag to setIsDebug on the ad SDK class, and is skipped while the channel
     * fields are unset.
     */
    public static void sendIsDebug(boolean isDebug) {
        try {
            if (isChannelInvalid()) return;

            Log.d(TAG, " set debug " + isDebug);

            Class xdAdSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method eventMethod = xdAdSdkClass.getMethod("setIsDebug", boolean.class);
            eventMethod.invoke(null, isDebug);
        } catch (Exception e) {
            Log.e(TAG, " set debug  error = " + e);
        }
    }

    /**
     * 生成 uniqueid 事件
     * @param context
     * @param uniqueId
     * @param loginway
     */
    public static void sendRegisterEventWithUniqueId(Context context, String uniqueId, String loginway) {
        if (isChannelInvalid()) return;

        boolean isNewUser = false;
        // Known ids are kept as one comma-joined string under key id. After ids a and b the value
        // is "a,b"; a new id c makes it "a,b,c".
        SharedPreferences prefs = context.getSharedPreferences("uniqueId", 0);
        String userList = prefs.getString("id", null);

        if (userList == null) {
            isNewUser = true;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("id", uniqueId);
            edit.apply();
        } else {
            // Matching is on whole entries: with stored "ab,c", uniqueId "a" gives index -1 and is
            // treated as new.
            List<String> list = Arrays.asList(userList.split(","));
            int index = list.indexOf(uniqueId);
            if (index < 0) {
                isNewUser = true;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("id", userList + "," + uniqueId);
                edit.apply();
            }
        }

        // The same payload {"method": loginway, "isSuccess": "1"} is sent as register (new id
        // only) and then as login, so a first sign-in produces two events.
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", loginway);
            obj.put("isSuccess", "1");
            if (isNewUser) {
                sendEvent(EVENT_REGISTER, obj.toString());
            }
            sendEvent(EVENT_LOGIN, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean isChannelInvalid() {
        if (channel == null
                || channel.length() == 0
                || channelName == null
                || channelName.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the whole adConfig asset and joins lines without separators, since readLine drops
     * them. Returns null on any IOException, such as a missing asset.
     */
    private static String getSDKConfig(Context context) {
        BufferedReader buffreader = null;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(context.getAssets().open("adConfig"));
            buffreader = new BufferedReader(inputStreamReader);
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = buffreader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();

        } catch (IOException e) {
            Log.e(TAG, "get sdk config file error = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (buffreader != null) {
                try {
                    buffreader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Fills channelName lazily with the same priority as initAdSdk, but never initialises the ad
     * SDK. Once set, the cached value is returned without rereading. On failure it returns null,
     * so the next call tries again.
     */
    public static String getChannelName(Context context) {
        // 优先使用字节系渠道
        if (channelName == null) {
            String channelDance = readByteDanceChannel(context);
            if (!TextUtils.isEmpty(channelDance)) {
                channelName = channelDance;
            } else {
                String adConfig = getSDKConfig(context);
                if (adConfig != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(adConfig);
                        channelName = jsonObject.getString("channelName");
                    } catch (JSONException e) {
                        Log.e(TAG, " AdSdk 渠道配置文件格式出错");
                    }
                }
            }
        }

        return channelName;
    }

    /**
     * Returns the cached channel, or on first use parses it from the asset. Gives null when the
     * asset is unreadable or has no channel key.
     */
    public static String getAdChannel(Context context) {
        if (channel == null) {
            String adConfig = getSDKConfig(context);
            if (adConfig == null) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(adConfig);
                channel = jsonObject.getString("channel");

            } catch (JSONException e) {
                Log.e(TAG, " AdSdk 渠道配置文件格式出错");
            }
        }

        return channel;
    }

    /**
     * Asks an optional channel library, through reflection, for the channel and its version and
     * logs both. Returns null when the class or a method is missing or throws. The version lookup
     * comes before the return, so a missing getVersion also yields null even if getChannel worked.
     */
    private static String readByteDanceChannel(Context context) {
        try {
            Class<?> humeSdkClz = Class.forName("com.bytedance.hume.readapk.HumeSDK");
            Method method = humeSdkClz.getMethod("getChannel", Context.class);
            String channel = (String) method.invoke(null, context);

            Method methodVersion = humeSdkClz.getMethod("getVersion");
            Object version = methodVersion.invoke(null);
            Log.d(TAG, "readByteDanceChannel result: " + channel + ", version: " + version);
            return channel;
        } catch (Exception e) {
            Log.e(TAG, "readByteDanceChannel failed: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

    }
}
