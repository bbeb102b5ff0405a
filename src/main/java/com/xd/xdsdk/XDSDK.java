/*
 * Each method forwards its arguments unchanged to the XDCore static it wraps and adds no checks or
 * logic of its own. Every name matches its target except sendRealNameInfo.
 */
package com.xd.xdsdk;

import org.json.JSONObject;

/**
 * The game's entry to the SDK. XDCore's public statics (setCallback, initSDK, login, logout, pay,
 * ...) are reached through this class; the methods below open the package-private ones and serve
 * the other SDKs (IscXDSDKService, XDLive).
 */
public final class XDSDK extends XDCore {

    /**
     * With the class final and this constructor private, XDSDK can be neither subclassed nor
     * instantiated, so it is used only through its statics.
     */
    private XDSDK() {
    }

    public static void autoLogin() {
        XDCore.autoLogin();
    }

    public static void loginByTap() {
        XDCore.loginByTap();
    }

    public static void loginByGuest() {
        XDCore.loginByGuest();
    }

    public static void openUserProtocol(int protocolType) {
        XDCore.openUserProtocol(protocolType);
    }

    public static void setRole(String roleId, String roleName, String roleAvatar) {
        XDCore.setRole(roleId, roleName, roleAvatar);
    }

    /**
     * The same as the three-argument form plus roleProfile; the two overloads reach different
     * XDCore overloads.
     */
    public static void setRole(String roleId, String roleName, String roleAvatar, String roleProfile) {
        XDCore.setRole(roleId, roleName, roleAvatar, roleProfile);
    }

    public static void clearRole() {
        XDCore.clearRole();
    }

    public static void gameStarted() {
        XDCore.gameStarted();
    }

    public static void gameStoped() {
        XDCore.gameStoped();
    }

    /**
     * useCache is passed through as given; its effect lies entirely in XDCore.getCurrentTapToken.
     */
    public static void getCurrentTapToken(boolean useCache, OnResultListener listener) {
        XDCore.getCurrentTapToken(useCache, listener);
    }

    public static void getCurrentUserInfo(OnResultListener listener) {
        XDCore.getCurrentUserInfo(listener);
    }

    public static void getTapToken(OnResultListener listener) {
        XDCore.getTapToken(listener);
    }

    public static void validateTapToken(JSONObject token, OnResultListener listener) {
        XDCore.validateTapToken(token, listener);
    }

    public static void bindTapAccount(JSONObject token, OnResultListener listener) {
        XDCore.bindTapAccount(token, listener);
    }

    public static void openBindTapDialog(OnResultListener listener) {
        XDCore.openBindTapDialog(listener);
    }

    /**
     * Named differently from the XDCore method it calls, XDCore.setRealNameInfo, so a search for
     * one name will not find the other.
     */
    public static void sendRealNameInfo(String realName, String idCard) {
        XDCore.setRealNameInfo(realName, idCard);
    }

    public static void openUserMoment(String config, String xdId) {
        XDCore.openUserMoment(config, xdId);
    }
}
