/*
 * Guards calls into the TapDB analytics SDK. Each method checks its arguments and then either
 * forwards to TapDB (or TdsInitializer for setup) or logs an error and does nothing. init is
 * documented as required before the rest, and the helper keeps no state of its own.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.tds.TdsInitializer;
import com.tds.tapdb.sdk.LoginType;
import com.tds.tapdb.sdk.TapDB;

public class TapDBHelper {
    private final static String TAG = "TapDBHelper";

    /**
     * 必须的初始化接口
     *
     * @param activity
     * @param gameId
     * @param channel
     */
    public static void init(final Activity activity, final String gameId, final String channel) {
        // Only activity and gameId are checked, so a null channel is passed on to TdsInitializer.
        if (activity == null || gameId == null) {
            Log.e(TAG, "init fail invalid params = " + activity + gameId + channel);
            return;
        }
        TdsInitializer.enableTapDB(activity, gameId, channel);
    }

    /**
     * 设置用户账号
     * @param userId
     */
    public static void setUser(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            TapDB.setUser(userId);
        } else {
            Log.e(TAG, "setUser userId invalid = " + userId);
        }
    }

    /**
     * 设置用户账号及登录方式
     *
     * @param userId
     * @param loginType
     */
    public static void setUser(String userId, LoginType loginType) {
        // Both checks must pass: an empty userId or a null loginType drops the whole call instead
        // of falling back to the one-argument setUser.
        if (!TextUtils.isEmpty(userId) && loginType != null) {
            TapDB.setUser(userId, loginType);
        } else {
            Log.e(TAG, "setUser invalid info = " + userId + loginType);
        }
    }

    /**
     * 设置用户昵称
     *
     * @param name
     */
    public static void setName(String name) {
        if (!TextUtils.isEmpty(name)) {
            TapDB.setName(name);
        } else {
            Log.e(TAG, "setName invalid name = " + name);
        }

    }

    /**
     * 设置玩家级别
     *
     * @param level
     */
    public static void setLevel(int level) {
        // Forwarded without any range check, so zero or negative levels reach TapDB.
        TapDB.setLevel(level);
    }

    /**
     * 设置玩家服务区
     *
     * @param server
     */
    public static void setServer(String server) {
        if (!TextUtils.isEmpty(server)) {
            TapDB.setServer(server);
        } else {
            Log.e(TAG, "setServer invalid server = " + server);
        }

    }

    /**
     * 设置订单 关键还是订单和支付渠道
     *
     * @param orderID
     * @param productName
     * @param amountinCent
     * @param currencyType
     * @param channel
     */
    public static void onCharge(String orderID, String productName, long amountinCent, String currencyType, String channel) {
        // Only orderID, productName and channel must be non-empty. currencyType and amountinCent
        // are forwarded without checks, so a zero amount or null currency still records the
        // charge.
        if (!TextUtils.isEmpty(orderID) && !TextUtils.isEmpty(productName) && !TextUtils.isEmpty(channel)) {
            TapDB.onCharge(orderID, productName, amountinCent, currencyType, channel);
        } else {
            Log.e(TAG, " onCharge invalid params = " + orderID + productName + amountinCent + currencyType + channel);
        }
    }

}
