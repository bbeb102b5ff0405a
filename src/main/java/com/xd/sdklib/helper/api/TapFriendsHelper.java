/*
 * Reaches the TapFriends module through reflection, so the app runs whether or not
 * com.taptap.ttos.TapFriends is on the classpath. Each call looks the class up again and does
 * nothing when it is absent. setRole first asks the ISC registry whether IscTapFriendsService
 * offers the needed method and, if it does, calls through IscServiceManager instead of reflection.
 * Both setRole paths pass XDCore.getAccessToken() as the first argument. Lookup and invocation
 * exceptions are logged and never reach the caller.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.util.Log;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.xd.xdsdk.XDCore;

/**
 * 如果有混服，用IscTapFriendsService
 */
public class TapFriendsHelper {

    /**
     * Returns null when the class cannot be loaded, so callers must null-check. The lookup is
     * repeated on every call rather than cached.
     */
    private static Class getTapFriendsClass() {
        Class clazz = null;
        try {
            clazz = Class.forName("com.taptap.ttos.TapFriends");
        } catch (Exception e) {
            Log.e("TapFriends", " NOT HAVE FRIENDS MODEL");
        }
        return clazz;
    }

    /**
     * 初始化Sdk
     * @param activity
     * @param clientId
     * @param appKey
     * @param debug 上线一定要false
     */
    public static void init(Activity activity, String clientId, String appKey, boolean debug) {
        try {
            Class clazz = getTapFriendsClass();
            if (clazz != null) {
                // The parameter types must match the target exactly. The last one is the primitive
                // boolean.class, and Boolean.class would not find the method. invoke(null, ...)
                // requires init to be static.
                clazz.getMethod("init", Activity.class, String.class, String.class, boolean.class)
                        .invoke(null, activity, clientId, appKey, debug);
            }
        } catch (Exception e) {
            Log.e("TapFriends", " tapFriends init fail ");
        }
    }

    /**
     * 更新或者登录角色信息
     * @param userId
     * @param name
     * @param icon
     * @param extra 保留字段
     */
    public static void setRole(String userId, String name, String icon, String extra) {
        // Checks for onlineWithProfile specifically. A service that only offers "online" sends
        // this five-argument call down the reflection path instead.
        if (IscServiceManager.hasMethod("IscTapFriendsService", "onlineWithProfile")) {
            //说明是混服
            try {
                Log.d("TapFriends", " IscTapFriendsService set role process");
                IscServiceManager.service("IscTapFriendsService").method("onlineWithProfile")
                        .call(XDCore.getAccessToken(), userId, name, icon, extra);
            } catch (IscException exception) {
                Log.e("TapFriends", "IscTapFriendsService set role error = "+exception.getMessage());
            }
        } else {
            //说明是单机
            try {
                Class clazz = getTapFriendsClass();
                if (clazz != null) {
                    // Reflection looks up "online" taking five Strings, the same name as the older
                    // variant below but with one more parameter.
                    clazz.getMethod("online", String.class, String.class, String.class, String.class, String.class)
                            .invoke(null, XDCore.getAccessToken(), userId, name, icon, extra);
                }
            } catch (Exception e) {
                Log.e("TapFriends", " tapFriends setRole error = "+e.getMessage());
            }
        }
    }

    /**
     * 更新或者登录角色信息 兼容老的方法
     * @param userId
     * @param name
     * @param icon
     */
    public static void setRole(String userId, String name, String icon) {
        // This older three-field variant checks for "online", so it can take the ISC path even
        // when onlineWithProfile is missing.
        if (IscServiceManager.hasMethod("IscTapFriendsService", "online")) {
            //说明是混服
            try {
                Log.d("TapFriends", " IscTapFriendsService set role process");
                IscServiceManager.service("IscTapFriendsService").method("online")
                        .call(XDCore.getAccessToken(), userId, name, icon);
            } catch (IscException exception) {
                Log.e("TapFriends", "IscTapFriendsService set role error = " + exception.getMessage());
            }
        } else {
            //说明是单机
            try {
                Class clazz = getTapFriendsClass();
                if (clazz != null) {
                    clazz.getMethod("online", String.class, String.class, String.class, String.class)
                            .invoke(null, XDCore.getAccessToken(), userId, name, icon);
                }
            } catch (Exception e) {
                Log.e("TapFriends", "  tapFriends setRole e=" + e.getMessage());
            }
        }
    }

    /**
     * 角色离线
     */
    public static void clearRole() {
        try {
            Class clazz = getTapFriendsClass();
            if (clazz != null) {
                // Takes no arguments and must be a static method, since it is invoked with a null
                // receiver.
                clazz.getMethod("offline")
                        .invoke(null);
            }
        } catch (Exception e) {
            Log.e("TapFriends", "  tapFriends clearRole error = "+e.getMessage());
        }
    }

    public static void onResume() {
        try {
            // Lifecycle hook forwarded by reflection. onStop below works the same way, and when
            // the module is absent both do nothing.
            Class clazz = getTapFriendsClass();
            if (clazz != null) {
                clazz.getMethod("onResume")
                        .invoke(null);
            }
        } catch (Exception e) {
            Log.e("TapFriends", "  tapFriends onResume");
        }
    }

    public static void onStop() {
        try {
            Class clazz = getTapFriendsClass();
            if (clazz != null) {
                clazz.getMethod("onStop")
                        .invoke(null);
            }
        } catch (Exception e) {
            Log.e("TapFriends", "  tapFriends onStop");
        }
    }
}
