/*
 * Gives a game static entry points to start the SDK, log in and out, pay, open account and
 * protocol views, and pass activity lifecycle events to the anti-addiction kit. initSDK first
 * loads protocol links and may show a privacy dialog through checkAgreementState and
 * checkProtocolState, and only then does initSDKData load per-app settings from the appid_info
 * request into the static fields and start the helper SDKs. Every outcome is sent as an integer
 * code through lis, which setCallback wraps so that mainHandler delivers it to the game's
 * XDCallback on the main thread. setCallback must run before initSDK, and the login calls stay
 * blocked until code 100 marks the protocol as agreed.
 */
package com.xd.xdsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pingplusplus.android.Pingpp;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;
import com.taptap.antiaddiction.uiinterface.StrictTypeEnum;
import com.taptap.antiaddiction.utils.LogUtil;
import com.tds.TdsConfig;
import com.tds.TdsInitializer;
import com.tds.common.isc.IscServiceManager;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.privacy.BindMobileDialog;
import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.privacy.PrivacyData;
import com.xd.sdk.privacy.PrivacyDialog;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.sdk.privacy.RealNameHelper;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdklib.helper.AdSdkUtill;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.ProtocolConfigUtil;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.XDWebView;
import com.xd.sdklib.helper.api.IscXDSDKService;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapBindHelper;
import com.xd.sdklib.helper.api.TapDBHelper;
import com.xd.sdklib.helper.api.TapFriendsHelper;
import com.xd.sdklib.helper.api.TapMomentHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class XDCore {

    public static final String TAG = XDCore.class.getSimpleName();

    private static final int REQUEST_EXTERNAL_STORAGE = 99;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Kind of emulator payment chosen through setEmulatorPayType and read back through
     * getEmulatorPayType; the default is XD_EMULATOR_WITH_PAY.
     */
    public enum EmulatorPayType {
        XD_EMULATOR_WITH_PAY,
        XD_EMULATOR_NO_PAY;
    }

    /**
     * Game variant whose integer form matches the game_type number in the appid_info response;
     * setGameType maps that number back to a constant through toInt.
     */
    public enum XDGameType {
        XDGameTypeNormal(0),
        XDGameTypeMoment(1),
        XDGameTypeTapTap(2);

        int value;

        XDGameType(int v) {
            value = v;
        }

        public int toInt() {
            return value;
        }
    }

    /**
     * Stays XDGameTypeTapTap until setGameType runs, which the appid_info success handler does
     * only when the response contains game_type.
     */
    public static XDGameType mGametype = XDGameType.XDGameTypeTapTap;

    /**
     * Maps a server number to a constant: 1 gives XDGameTypeMoment, 0 gives XDGameTypeNormal, and
     * every other value, for example 2 or 7, falls through to XDGameTypeTapTap.
     */
    public static void setGameType(int gType)
    {
        if (gType == XDGameType.XDGameTypeMoment.toInt()) {
            mGametype = XDGameType.XDGameTypeMoment;
        } else if (gType == XDGameType.XDGameTypeNormal.toInt()) {
            mGametype = XDGameType.XDGameTypeNormal;
        } else {
            mGametype = XDGameType.XDGameTypeTapTap;
        }
    }

    // 是否是测试模式
    public static final boolean DEBUG_MODE = true;

    /**
     * Private and changed only through setEmulatorPayType; setEmulatorPay calls that setter only
     * for a non-null type, so a null keeps the previous value.
     */
    private static EmulatorPayType emulatorPayType = EmulatorPayType.XD_EMULATOR_WITH_PAY;

    private String currentServerName;
    private String currentSid;
    private String currentApp;

    // 强制登录，默认为 true
    private boolean forceLogin = true;

    /**
     * Base hosts for request URLs; initSDKData builds its appid_info request from OAUTHHOST_V3 by
     * appending the path and the client_id query parameter.
     */
    public static final String HOST = "https://www.xd.com";
    public static final String OAUTHHOST = "https://api-sdk.xd.com/v1";
    public static final String OAUTHHOST_V2 = "https://api-sdk.xd.com/v2";
    public static final String OAUTHHOST_V3 = "https://api-sdk.xd.com/v3";
    /**
     * Queried by checkProtocolState, which appends a type and an is_update flag as query
     * parameters.
     */
    private static final String PROTOCOL_URL = "https://api.xd.com/v3/sdk/getPrivacyAgreementForDevice";

    /**
     * Concatenates without adding a separator, so path should start with a slash, for example
     * "/help" gives HOST followed directly by "/help".
     */
    public static String getSiteURL(String path) {
        return HOST + path;
    }

    /**
     * Prefix for the report page; openReport appends the kf_app value from appid_info to it.
     */
    public static final String SERVICE_URL = "https://www.xd.com/service/form/";

    public static final  String gameName = "js";
    public static final  String gameNameClient = "jsandroid";
    /**
     * Per-app settings with local defaults. The appid_info success handler overwrites a field only
     * when the response carries it, so a field absent from the response keeps its default or a
     * value stored by an earlier init.
     */
    private static String alipayEname = "";
    /**
     * Filled by goonInitSDK during initSDKData; until then it holds the empty default, which is
     * what pay, getAppId and the login services would read.
     */
    private static String appid = "";
    private static String gameProtocol = "";
    private static String kfApp = "";
    private static String kfLink = "";
    /**
     * The three real-name flags and needBindMobile keep these numeric defaults unless appid_info
     * returns need_charge_shiming, need_login_shiming, need_register_shiming or need_bind_mobile
     * as integers.
     */
    private static int needChargeShiming = 1;
    private static int needLoginShiming = 2;
    private static int needRegisterShiming = 1;
    private static String pingppAppId = "";
    private static String appleClientId;
    private static String privacyProtocol = "";
    private static String qqAppId = "";
    private static String relationConfirmed = "";
    protected static boolean showWelcome = true;
    private static String taptapId = "";
    private static String tapdbAppid = "";
    private static String userProtocol = "";
    private static String wxAppId = "";
    private static String wxQrcodeAppid = "";
    /**
     * Holds characters 3 to 8 of the last code passed to wxLogin, so a second call with the same
     * code can be dropped.
     */
    private static String wxUntiRepeat = "";
    private static int needBindMobile = 0;
    /**
     * Filled from the contract_url object of appid_info: its url string and its lastUpdated number
     * go to these two fields.
     */
    private static String privacyUrl = null;
    private static long privacyUrlTime = 0;
    /**
     * The container object from the protocol response or from appid_info; checkProtocolState hands
     * it to ProtocolConfigUtil.getInstance, and each later response that has a container replaces
     * it.
     */
    private static JSONObject protocolVersionList = null;

    public static void setWXAppId(String appId) {
        wxAppId = appId;
    }

    public static String getWXAppId() {
        return wxAppId;
    }

    public static String getQqAppId() {
        return qqAppId;
    }

    public static void setQqAppId(String qqAppId) {
        XDCore.qqAppId = qqAppId;
    }

    public static String getTaptapId() {
        return taptapId;
    }

    public static void setTaptapId(String taptapId) {
        XDCore.taptapId = taptapId;
    }

    public static String getPingppAppId() {
        return pingppAppId;
    }

    public static void setPingppAppId(String pingppAppId) {
        XDCore.pingppAppId = pingppAppId;
    }

    public static void setAppleClientId(String appleId) {
        appleClientId = appleId;
    }

    public static String getAppleClientId() {
        return appleClientId;
    }

    public static void setPrivacyProtocol(String pp) {
        privacyProtocol = pp;
    }

    public static String getPrivacyProtocol() {
        return privacyProtocol;
    }

    public static void setGameProtocol(String gameProtocol) {
        XDCore.gameProtocol = gameProtocol;
    }

    public static String getGameProtocol() {
        return gameProtocol;
    }

    public static void setUserProtocol(String userProtocol) {
        XDCore.userProtocol = userProtocol;
    }

    public static String getUserProtocol() {
        return userProtocol;
    }

    public static String getAlipayEname() {
        return alipayEname;
    }

    public static void setAlipayEname(String name) {
        alipayEname = name;
    }

    public static String getWxQrcodeAppid() {
        return wxQrcodeAppid;
    }

    public static void setWxQrcodeAppid(String appid) {
        wxQrcodeAppid = appid;
    }

    protected static String getKfApp() {
        return kfApp;
    }

    protected static void setKfApp(String kfApp) {
        XDCore.kfApp = kfApp;
    }

    public static String getKfLink() {
        return kfLink;
    }

    public static void setKfLink(String kfLink) {
        XDCore.kfLink = kfLink;
    }

    public static String getTapdbAppid() {
        return tapdbAppid;
    }

    public static void setTapdbAppid(String tapdbAppid) {
        XDCore.tapdbAppid = tapdbAppid;
    }

    public static int getNeedLoginShiming() {
        return needLoginShiming;
    }

    public static void setNeedLoginShiming(int needLoginShiming) {
        XDCore.needLoginShiming = needLoginShiming;
    }

    public static int getNeedChargeShiming() {
        return needChargeShiming;
    }

    public static void setNeedChargeShiming(int needChargeShiming) {
        XDCore.needChargeShiming = needChargeShiming;
    }

    public static int getNeedRegisterShiming() {
        return needRegisterShiming;
    }

    public static void setNeedRegisterShiming(int needRegisterShiming) {
        XDCore.needRegisterShiming = needRegisterShiming;
    }

    public static int getNeedBindMobile() {
        return needBindMobile;
    }

    public static void setNeedBindMobile(int needBindMobile) {
        XDCore.needBindMobile = needBindMobile;
    }

    public static void setPrivacyUrl(String url) {
        privacyUrl = url;
    }

    public static String getPrivacyUrl() {
        return privacyUrl;
    }

    public static long getPrivacyUrlTime() {
        return privacyUrlTime;
    }

    public static void setPrivacyUrlTime(long urlTime) {
        privacyUrlTime = urlTime;
    }

    /**
     * True only after the success handler of the appid_info request finishes; a failed request
     * sets it back to false, so initSDK can be called again.
     */
    public static boolean isInited() {
        return isInited;
    }

    public static boolean isPaying() {
        return XDPlatform.getInstance().isProgressDialogShowing();
    }

    private static boolean isInited = false;

    private static boolean isAlipayEmulator = false;

    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    protected volatile static XDCore platform;

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both passed the first check from each building an instance.
     */
    public static XDCore getInstance() {
        if (platform == null) {
            synchronized (XDCore.class) {
                if (platform == null) {
                    platform = new XDCore();
                }
            }
        }
        return platform;
    }

    public static String getRelationConfirmed() {
        return relationConfirmed;
    }

    public static void setRelationConfirmed(String rc) {
        relationConfirmed = rc;
    }

    //设置是否开启圈子功能
    public static void setOpenCircleTest(boolean isOpenCircle) {
        openCircleTest = isOpenCircle;
    }

    //获取圈子功能是否开启
    public static boolean isOpenCircleTest() {
        return openCircleTest;
    }

    private static boolean openCircleTest = false;

    /**
     * Login state comes from XDUser rather than a local flag; getUserId, getAccessToken, pay,
     * isBinded and the Tap helpers all gate on it.
     */
    public static boolean isLogined() {
        return XDUser.hasLoginSuccess();
    }

    /**
     * Internal result sink for every code this class sends. It stays null until
     * setCallback(XDCallback) runs, which is why checkAgreementState returns early when no
     * callback has been set.
     */
    private static OnResultListener lis;

    private static void setCallback(OnResultListener loginListener) {
        lis = loginListener;
    }

    /**
     * Only the first callback is kept; a later call is logged and ignored. The wrapper turns each
     * code and text into a Message whose what is the code and obj the text, so results raised on
     * network or SDK threads reach xdCallback on the main thread in the order they were posted.
     */
    public static void setCallback(XDCallback callback) {
        if (xdCallback != null) {
            Log.e(TAG, "已经设置过callback。");
            return;
        }

        setCallback(new OnResultListener() {
            @Override
            public void onResult(int code, String msg) {
                Message messgae = new Message();
                messgae.what = code;
                messgae.obj = msg;
                mainHandler.sendMessage(messgae);
            }
        });
        // Assigned after lis, and both stay set for the life of the process because nothing in
        // this class clears them.
        xdCallback = callback;
    }


    private static XDCallback xdCallback = null;

    public String getAppId() {
        return appid;
    }

    /**
     * Drops a repeated login for the same code by comparing characters 3 to 8 with the stored
     * slice; for example a code "abcdefghij" stores "defghi", and a second call with it returns at
     * once. code needs at least 9 characters, otherwise substring throws
     * StringIndexOutOfBoundsException. XDLoginService receives lis and the current appid.
     */
    public void wxLogin(String code, String state) {
        XDLoginService xds = new XDLoginService();
        if (code.substring(3, 9).equals(wxUntiRepeat))
            return;
        wxUntiRepeat = code.substring(3, 9);
        xds.getWXUser(lis, appid, code, state);
    }

    /**
     * Passes the token data together with lis and the current appid to XDLoginService without any
     * checks here.
     */
    public void appleLogin(String idToken, String userId, String name, String email) {
        XDLoginService xds = new XDLoginService();
        xds.getAppleUser(lis, appid, idToken, userId, name, email);
    }

    /**
     * The arguments are reordered for the service: access_token is passed before openId, and
     * expires_in last.
     */
    public void qqLogin(String openId, String access_token, String expires_in) {
        XDLoginService xds = new XDLoginService();
        xds.getQQUser(lis, appid, access_token, openId, expires_in);
    }

    /**
     * Instance form that forwards activity, clientId and orientation to the static initSDK with
     * channel and version set to null and tapdb off.
     */
    public void initSDK(final Activity activity, String clientId, String channel, String version, int orientation) {
        initSDK(activity, clientId, null, null, false, orientation);
    }

    /**
     * Two-step start: checkAgreementState first loads protocol links and, when needed, shows the
     * privacy dialog, and only its onSuccess runs initSDKData. If activity is null or no callback
     * has been set, checkAgreementState returns without calling back, so initialization never
     * starts.
     */
    public static void initSDK(final Activity activity, final String appid, final String channel, final String version, final boolean tapdb, final int orientation) {
        checkAgreementState(activity, appid, orientation, new Callback() {
            @Override
            public void onSuccess(Object... objects) {
                initSDKData(activity, appid, channel, version, tapdb, orientation);

            }

            @Override
            public void onFailure(Object... objects) {

            }
        });
    }

    /**
     * Runs after the protocol step: starts the anti-addiction kit, validates the callback, appid
     * and tapdb inputs (each failure sends code 1 and stops), picks the channel, registers the
     * lifecycle listener, then on the UI thread sets up XDPlatform and requests appid_info.
     * Because isInited turns true only in that request's success handler, the guard here catches a
     * repeat after a finished init, not one while it is still running.
     */
    @SuppressLint("InlinedApi")
    static void initSDKData(final Activity activity, final String appid, String channel, final String version, boolean tapdb, final int orientation) {
        if (isInited) {
            Log.e(TAG, "已经进行过初始化");
            return;
        }

        AntiAddictionKit.setDebug(true);

        // The kit reports 500 when play may begin, which becomes code 2; mainHandler treats that
        // as a login success when XDPlatform.isLogining is set and otherwise only calls
        // AntiAddictionKit.gameStarted.
        AntiAddictionKit.init(activity, new AntiAddictionKit.AntiAddictionCallback() {
            @Override
            public void onAntiAddictionResult(int code, String msg) {
                Log.d(TAG, "========get antiResult resultCode = " + code + " msg=" + msg + " ========");
                if (code == 500) {//反防沉迷系统操作成功，开始游戏
                    Log.d(TAG, "============get antiResult Login Success========");
                    // 游戏登陆，这里需要一个通知
                    lis.onResult(2, "");
                }
            }
        }, true, true, new AntiAddictionPlatformInter() {
            @Override
            public void dismissCountTimePop(boolean isClick) {
                XDPlatform.dismissCountTimePop(isClick);

            }

            @Override
            public void dismissCountTimePopByLoginStateChange() {
            }

            @Override
            public void showCountTimePop(String title, String description, int seconds, int strictType) {
                XDPlatform.showCountTimePop(description, title, seconds,
                        strictType);
            }

            // Translates the kit's limit state into the number that
            // AccountLimitTip.showAccountLimitTip takes, for example STATE_PAY_LIMIT gives 6 and
            // STATE_QUIT_TIP gives 2; a state not listed keeps -1 and nothing is shown.
            @Override
            public void showAccountLimitTip(AccountLimitTipEnum accountLimitTipEnum, String title, String content, int
                    strict,
                                            com.taptap.antiaddiction.OnResultListener accountLimitTipListener) {
                int code = -1;
                if (accountLimitTipEnum == AccountLimitTipEnum.STATE_PAY_LIMIT) {
                    code = 6;
                } else if (accountLimitTipEnum == AccountLimitTipEnum.STATE_CHILD_ENTER_STRICT) {
                    code = 4;
                } else if (accountLimitTipEnum == AccountLimitTipEnum.STATE_ENTER_LIMIT) {
                    code = 1;
                } else if (accountLimitTipEnum == AccountLimitTipEnum.STATE_ENTER_NO_LIMIT) {
                    code = 0;
                } else if (accountLimitTipEnum == AccountLimitTipEnum.STATE_CHILD_ENTER_NO_LIMIT) {
                    code = 7;
                } else if (accountLimitTipEnum == AccountLimitTipEnum.STATE_CHILD_QUIT_TIP) {
                    code = 5;
                } else if (accountLimitTipEnum == AccountLimitTipEnum.STATE_QUIT_TIP) {
                    code = 2;
                }

                if (code != -1) {
                    // A quit tip (code 2) is not opened over a visible real-name-and-phone or
                    // game-auth dialog; that dialog is made non-closable instead, the real-name
                    // one taking precedence when both show.
                    if (code == 2 && (RealNameAndPhoneDialog.currentIsShowing() ||
                            GameAuthDialog.currentIsShowing())) {
                        if (RealNameAndPhoneDialog.currentIsShowing())
                            RealNameAndPhoneDialog.setCloseUnable();
                        else
                            GameAuthDialog.setCloseUnable();
                    } else {
                        XDUser user = XDUser.getUser();
                        // A logged-in user entering with no limit needs no tip, so play starts at
                        // once; every other mapped state shows the tip with lis as its result
                        // listener.
                        if (user != null && user.isLoginSuccess() && accountLimitTipEnum == AccountLimitTipEnum
                                .STATE_ENTER_NO_LIMIT) {
                            AntiAddictionKit.gameStarted();
                        } else {
                            AccountLimitTip.showAccountLimitTip(code, title, content, lis, strict);
                        }
                    }

                }
            }

            @Override
            public boolean hasTipDialogShow() {
                return false;
            }

            @Override
            public void openRealNameAndPhoneDialog(int continueType, com.taptap.antiaddiction
                    .OnResultListener onResultListener) {

            }

            @Override
            public void showAccountTip(int i, String s) {
            }

            @Override
            public void showAccountTip(AccountLimitTipEnum accountLimitTipEnum, StrictTypeEnum strictTypeEnum, String
                    nickname, String phone, com.taptap.antiaddiction
                                               .OnResultListener listener) {
            }

            @Override
            public void dismissProgress() {

            }

            @Override
            public void showAccountLimitTip(AccountLimitTipEnum accountLimitTipEnum, String nickname, String phone,
                                            com.taptap.antiaddiction.OnResultListener listener, int resultCode,
                                            boolean isApp) {

            }

            @Override
            public void webSocketStatusChanged(boolean isAvaliable) {

            }

            @Override
            public void showAuthTipProgress() {

            }
        });

        LogUtil.logd("devlog", "initSDK");

        // 设置 callback
        if (xdCallback == null) {
            // Code 1 reaches the game as onInitFailed with this text once mainHandler handles it.
            lis.onResult(1, "没有设置callback");
            Log.e(TAG, "没有设置callback");
            return;
        }

        // 设置 appid
        if (appid == null) {
            // A null and an empty appid differ only in their messages; both send code 1 and stop
            // before any activity setup or lifecycle registration.
            lis.onResult(1, "没有设置appID");
            Log.e(TAG, "没有设置appID");
            return;
        }

        if (appid.isEmpty()) {
            lis.onResult(1, "appID不能为空");
            Log.e(TAG, "appID不能为空");
            return;
        }

        // 获取渠道，广告 SDK 返回的渠道优先于传入的渠道
        String validChannel = AdSdkUtill.initAdSdk(activity, appid);
        // initAdSdk returns a channel name or null. A non-null name wins over the channel argument
        // and also turns on ad events, which mainHandler later uses to send login events to the ad
        // SDK.
        if (validChannel != null) {
            XDPlatform.getInstance().setEnableAdAction(true);
        } else {
            validChannel = channel;
        }

        // With tapdb requested, both channel and version are required because TapDBHelper.init
        // receives them later; for example tapdb true with a null version stops here with code 1.
        if (tapdb && (validChannel == null || version == null)) {
            lis.onResult(1, "channel 或 version 不能为空");
            Log.e(TAG, "channel 或 version 不能为空");
            return;
        }

        //注册生命周期监听器
        setActivityCallback(activity);

        //将最终的参与赋值给新的变量, 以免冲突
        final String finalValidChannel = validChannel;

        // The rest runs on the UI thread because it changes the requested orientation, shows a
        // progress bar and builds XDPlatform around the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDPlatform.initFlags();
                XDPlatform.set(lis, appid);
                XDPlatform.setActivity(activity);
                // orientation 0 selects sensor landscape and any other value sensor portrait; the
                // same test, orientation == 0, is passed to XDPlatform.getInstance, and
                // checkAgreementState uses the identical rule.
                if (orientation == 0) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                XDPlatform.getInstance(activity, orientation == 0);
                // goonInitSDK stores appid in the static field read by pay, getAppId and the login
                // services; it must run before any of those are used.
                goonInitSDK(appid, orientation);

                Pingpp.DEBUG = true;

                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                // Per-app settings request. Each string field is skipped when missing or equal to
                // the literal text "null", so a server null never overwrites a default; qq_appid
                // is also skipped when it is "0".
                XDHTTPService.get(OAUTHHOST_V3 + "/sdk/appid_info?" + "client_id=" + appid, null, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                XDPlatform.dismissProgressBar();
                                try {
                                    if (response.has("pingpp_appid") && !response.getString("pingpp_appid").equals("null")) {
                                        setPingppAppId(response.getString("pingpp_appid"));
                                    }
                                    if (response.has("wx_appid") && !response.getString("wx_appid").equals("null")) {
                                        setWXAppId(response.getString("wx_appid"));
                                        // An empty wx_appid hides the WX login entry right away;
                                        // qq_appid below follows the same rule for the QQ entry.
                                        if (TextUtils.isEmpty(getWXAppId())) {
                                            hideWX();
                                        }
                                    }
                                    if (response.has("qq_appid") && !response.getString("qq_appid").equals("null")
                                            && !response.getString("qq_appid").equals("0")) {
                                        setQqAppId(response.getString("qq_appid"));
                                        if (TextUtils.isEmpty(getQqAppId())) {
                                            hideQQ();
                                        }
                                    }

                                    if (response.has("alipay_ename") && !response.getString("alipay_ename").equals("null")) {
                                        setAlipayEname(response.getString("alipay_ename"));
                                    }

                                    if (response.has("wx_qrcode_appid") && !response.getString("wx_qrcode_appid").equals("null"))
                                        setWxQrcodeAppid(response.getString("wx_qrcode_appid"));

                                    if (response.has("kf_app") && !response.getString("kf_app").equals("null"))
                                        setKfApp(response.getString("kf_app"));

                                    if (response.has("relation_confirmed") && !response.getString("relation_confirmed").equals("null"))
                                        setRelationConfirmed(response.getString("relation_confirmed"));

                                    if (response.has("taptap_client_id") && !response.getString("taptap_client_id").equals("null"))
                                        setTaptapId(response.getString("taptap_client_id"));

                                    if (response.has("kefu_link") && !response.getString("kefu_link").equals("null"))
                                        setKfLink(response.getString("kefu_link"));

                                    if (response.has("need_login_shiming"))
                                        setNeedLoginShiming(response.getInt("need_login_shiming"));

                                    if (response.has("need_charge_shiming"))
                                        setNeedChargeShiming(response.getInt("need_charge_shiming"));

                                    if (response.has("need_register_shiming"))
                                        setNeedRegisterShiming(response.getInt("need_register_shiming"));

                                    if (response.has("need_bind_mobile"))
                                        setNeedBindMobile(response.getInt("need_bind_mobile"));

                                    if (response.has("apple_client_id")) {
                                        setAppleClientId(response.optString("apple_client_id", null));
                                    }

                                    // contract_url must hold both url and lastUpdated; if either
                                    // is missing, getString or getLong throws and the catch below
                                    // sends code 1, aborting the whole init.
                                    if (response.has("contract_url")) {
                                        JSONObject jo = response.getJSONObject("contract_url");
                                        setPrivacyUrl(jo.getString("url"));
                                        setPrivacyUrlTime(jo.getLong("lastUpdated"));
                                    }

                                    if (response.has("game_type")) {
                                        setGameType(response.getInt("game_type"));
                                    }

                                    // Only the value 1 enables anti-addiction on XDPlatform; 0 or
                                    // any other number disables it.
                                    if (response.has("anti_addiction")) {
                                        XDPlatform.getInstance().setEnableAntiAddiction(response.getInt
                                                ("anti_addiction") == 1);
                                    }

                                    // TapDB is enabled only when the caller asked for it and the
                                    // response has a tapdb_appid that is neither empty nor "null";
                                    // in every other case it is switched off, which also turns
                                    // setLevel and setServer into no-ops.
                                    if (tapdb && response.has("tapdb_appid") && !response.getString("tapdb_appid").equals("null")
                                            && !response.getString("tapdb_appid").equals("")) {
                                        XDPlatform.getInstance().setEnableTapdb(true);
                                        setTapdbAppid(response.getString("tapdb_appid"));
                                    } else {
                                        XDPlatform.getInstance().setEnableTapdb(false);
                                    }

                                    // When present, these links replace the ones stored by
                                    // checkAgreementState, and container replaces
                                    // protocolVersionList in the same way.
                                    if (response.has("privacy_agreement")) {
                                        JSONObject obj = response.getJSONObject("privacy_agreement");
                                        if (obj.has("user_protocol")) {
                                            XDCore.setUserProtocol(obj.getString("user_protocol"));
                                        }

                                        if (obj.has("game_protocol")) {
                                            XDCore.setGameProtocol(obj.getString("game_protocol"));
                                        }

                                        if (obj.has("privacy_protocol")) {
                                            XDCore.setPrivacyProtocol(obj.getString("privacy_protocol"));
                                        }

                                        if (obj.has("container")) {
                                            XDCore.protocolVersionList = obj.optJSONObject("container");
                                        }
                                    }

                                } catch (Exception e) {
                                    // Any parse failure sends code 1 with the exception text and
                                    // returns before the helper SDKs start, leaving isInited false
                                    // so initSDK can be called again.
                                    lis.onResult(1, e.getMessage());
                                    return;
                                }

                                // The helpers start only after parsing because they read the ids
                                // just stored; WX and QQ are initialized even when their ids are
                                // still empty.
                                WXAPIHelper.init(XDPlatform._context, getWXAppId());
                                QQAPIHelper.init(XDPlatform._context, getQqAppId());

                                // TdsInitializer receives the taptap_client_id from the response,
                                // or the empty default when the field was missing or "null".
                                TdsInitializer.init(new TdsConfig.Builder()
                                        .appContext(activity)
                                        .clientId(getTaptapId())
                                        .build()
                                );

                                // trim keeps an id made only of spaces from starting TapDB;
                                // version and the chosen channel, ad channel first, are passed to
                                // it.
                                if (getTapdbAppid() != null && getTapdbAppid().trim().length() > 0) {
                                    TapDBHelper.init(activity, version, finalValidChannel);
                                }

                                if (XDPlatform.getInstance().isEnableMoment()) {
                                    TapMomentHelper.initSdk(activity);
                                }

                                // isInited flips only here. If another init finished while this
                                // request was in flight, this one sends code 1 instead of a second
                                // success.
                                if (!isInited) {

                                    lis.onResult(0, "");
                                    isInited = true;
                                } else
                                    lis.onResult(1, "内部错误");
                            }

                            // Both failure forms send code 1 with the server text, show a toast
                            // and reset isInited, so a later initSDK can start over.
                            @Override
                            public void onFail(int statusCode, JSONObject errorResp) {
                                XDPlatform.dismissProgressBar();
                                lis.onResult(1, errorResp.toString());
                                Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                isInited = false;
                            }

                            @Override
                            public void onFail(int statusCode, String errorResponse) {
                                XDPlatform.dismissProgressBar();
                                lis.onResult(1, errorResponse);
                                Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                isInited = false;
                            }
                        }
                );

            }
        });
    }

    /**
     * The Moment flag is stored on XDPlatform after initSDK returns; it is read later, in the
     * appid_info success handler and in mainHandler's code 0 branch.
     */
    public static void initSDK(final Activity activity, final String appid, final String channel, final String version, boolean tapdb, final int orientation, boolean enableMoment) {
        initSDK(activity, appid, channel, version, tapdb, orientation);
        XDPlatform.getInstance().setEnableMoment(enableMoment);
    }


    /**
     * Stores aAppid in the static appid field; orientation is not read.
     */
    private static void goonInitSDK(String aAppid, int orientation) {
        appid = aAppid;
    }

    /**
     * Returns an empty string rather than null when no user is logged in; getAccessToken follows
     * the same rule.
     */
    public static String getUserId() {
        if (isLogined())
            return XDUser.getUser().getID();
        return "";
    }

    /**
     * Clears the local user, the binding flag and open views before asking XDPlatform to log out;
     * a call while not logged in is logged but still runs every step. When the platform finishes,
     * code 8 is sent if XDUser still reports a logged-in account and 7 otherwise, and mainHandler
     * treats both alike: anti-addiction logout, onLogoutSucceed and dismissal of the count-time
     * pop.
     */
    public static void logout() {
        if (!isLogined()) {
            Log.e(TAG, "尚未登录");
        }
        XDUser.logout();
        XDPlatform.isBinding = false;
        XDView.close();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {

            @Override
            public void done() {
                if (XDUser.hasLoggedin()) {
                    lis.onResult(8, "");
                } else {
                    lis.onResult(7, "");
                }
            }
        });
    }

    @Deprecated
    public void logout(Context context, int orientation) {
        logout();
    }

    @Deprecated
    private void enterPlatform(Context context) {
        openUserCenter();
    }

    /**
     * Returns false with no callback when nobody is logged in; otherwise the user center opens on
     * the UI thread and code 9 is sent, for which mainHandler has no branch.
     */
    public static boolean openUserCenter() {
        if (isLogined()) {
            XDPlatform.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    XDPlatform.initFlags();
                    XDPlatform.getInstance().openUserCenter_();
                    lis.onResult(9, "");
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Guests are first offered the bind view; the confirm button sets XDPlatform.isNeedCallback
     * before opening it, and the other button only closes the alert. Registered users go straight
     * to the report page built from SERVICE_URL and kf_app.
     */
    public static void openReport() {

        if (!isInited()) {
            Log.e("XDSDK", "Please init first");
            return;
        }
        if (!isLoggedIn()) {
            Log.e("XDSDK", "Please login first");
            return;
        }

        if (XDUser.getUser() != null && XDUser.getUser().isGuester()) {
            XDView.alert(XDPlatform._context,
                    "当前为游客账号，为防止游戏记录丢失，请尽快到用户中心升级为正式账号!",
                    "",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            XDPlatform.isNeedCallback = true;
                            XDViewActivity.showBind(XDPlatform._context, false);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    },
                    "现在就去",
                    "回到游戏");
        } else {
            XDViewCore.openReport(XDCore.SERVICE_URL + getKfApp());
        }
    }

    public static void openPrivacyDialog() {
        if (!isInited()) {
            Log.e("XDSDK", "Please init first");
            return;
        }

        XDPlatform.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });


    }

    public static boolean isLoggedIn() {

        return isLogined();
    }

    /**
     * After the platform logout, a still-logged-in account sends code 16 and clears
     * isAccountSwitch; otherwise the login view opens again.
     */
    @Deprecated
    private void accountSwitch(Context context) {
        isAccountSwitch = true;
        XDUser.logout();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {

            @Override
            public void done() {
                if (XDUser.hasLoggedin()) {
                    isAccountSwitch = false;
                    lis.onResult(16, "");
                } else {
                    XDPlatform.getInstance().openLogin();
                }
            }
        });
    }


    private static boolean isAccountSwitch = false;

    /**
     * context must be an Activity because it is cast before finish; code 12 is sent first, and
     * mainHandler has no branch for it.
     */
    public void exit(Context context) {
        lis.onResult(12, "游戏退出");
        ((Activity) context).finish();
    }

    /**
     * Blocked until the protocol is agreed, in which case checkProtocolBeforeLogin sends code 6
     * and the game hears onLoginFailed. isLogining is set before the UI work so that the code 2
     * ending a login is handled as a login success rather than a plain game start.
     */
    public static void login() {
        if (checkProtocolBeforeLogin()) {
            return;
        }
        XDPlatform.isLogining = true;
        XDPlatform.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                XDPlatform.initFlags();
                XDPlatform.getInstance().checkLoginUser();
            }
        });

    }

    /**
     * Same gate and flags as login, plus XDPlatform.isAutoLogin, which is set on the UI thread
     * after initFlags has run.
     */
    static void autoLogin() {

        if (checkProtocolBeforeLogin()) {
            return;
        }

        XDPlatform.isLogining = true;
        XDPlatform.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                XDPlatform.initFlags();
                XDPlatform.isAutoLogin = true;
                XDPlatform.getInstance().checkLoginUser();
            }
        });
    }

    /**
     * Unlike login, this runs on the calling thread; autoLoginByTap marks the Tap flow before
     * XDViewActivity starts it.
     */
    static void loginByTap() {
        if (checkProtocolBeforeLogin()) {
            return;
        }
        XDPlatform.isLogining = true;
        XDPlatform.initFlags();
        XDPlatform.autoLoginByTap = true;
        XDViewActivity.invokeTapLogin(XDPlatform.getActivity());
    }

    /**
     * A stored guest id is reused through checkGuester; an empty id means none is stored, so a new
     * guest account is requested from XDLoginService with XDPlatform's listener and appid.
     */
    static void loginByGuest() {
        if (checkProtocolBeforeLogin()) {
            return;
        }
        XDPlatform.isLogining = true;
        XDPlatform.initFlags();

        String id = new GuestId(XDPlatform.getActivity(), XDPlatform.getAppid()).getGuestId();
        if (id.equals("")) {
            XDLoginService xds = new XDLoginService();
            xds.getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
        } else {
            XDPlatform.getInstance().checkGuester(id);
        }

    }

    @Deprecated
    public void Login(Context context, int orientation) {
        login();

    }

    @Deprecated
    public void payForProduct(Map<String, String> params) {
        pay(params);
    }

    /**
     * Yields 32 lowercase hex characters: a random UUID string is 36 characters including four
     * hyphens, which are removed.
     */
    public static String getOrderId() {
        return UUID.randomUUID().toString().replace("-", "");
    }


    /**
     * Returns true once the request is handed to XDPlatform.Pay, not when payment completes; the
     * outcome arrives later as code 17, 18 or 19, reaching the game as onPayCompleted, onPayFailed
     * or onPayCanceled. While a payment is running it returns false with no callback at all.
     */
    public static boolean pay(Map<String, String> props) {
        if (isPaying()) {
            Log.e(TAG, "正在进行支付流程");
            return false;
        }
        if (!isLogined()) {
            lis.onResult(18, "login first");
            Log.v("XDSDK::payForProduct", "login first");
            return false;
        }
        try {
            // Product_Price must be a positive whole number. A missing or non-numeric value throws
            // NumberFormatException and is reported as code 18, and the method returns false.
            int amount = Integer.valueOf(props.get("Product_Price"));
            if (amount <= 0) {
                lis.onResult(18, "参数错误");
                return false;
            }
            // Game-facing keys are renamed for the request: OrderId to orderid, EXT to ext, Sid to
            // sid, Role_Id to role_id, Product_Id to product_id and Product_Name to product_name,
            // and absent optional keys are left out. For example Product_Price "6" with no OrderId
            // gives amount "6" and a fresh 32-character orderid.
            Map<String, String> params = new HashMap<String, String>();
            params.put("amount", String.valueOf(amount));
            params.put("appid", appid);
            if (props.get("OrderId") == null) {
                params.put("orderid", getOrderId());
            } else {
                params.put("orderid", props.get("OrderId"));
            }

            if (props.get("EXT") != null) {
                params.put("ext", props.get("EXT"));
            }
            if (props.get("Sid") != null) {
                params.put("sid", props.get("Sid"));
            }
            if (props.get("Role_Id") != null) {
                params.put("role_id", props.get("Role_Id"));
            }

            if (props.get("Product_Id") != null) {
                params.put("product_id", props.get("Product_Id"));
            }

            if (props.get("Product_Name") != null) {
                params.put("product_name", props.get("Product_Name"));
            }

            // The payment is started on the activity that ActivityManager reports as current, not
            // on XDPlatform's stored activity.
            XDPlatform.getInstance().Pay(ActivityManager.getInstance().currentActivity(), params);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            lis.onResult(18, "参数错误");
            return false;
        }
        return true;
    }

    public static String getAccessToken() {
        if (isLogined())
            return XDUser.getUser().getToken();
        return "";
    }

    public static final boolean isEmulatorPay() {
        return isAlipayEmulator;
    }

    /**
     * Always turns emulator payment on; a null type keeps the previous emulatorPayType, which
     * defaults to XD_EMULATOR_WITH_PAY.
     */
    public void setEmulatorPay(EmulatorPayType type) {
        isAlipayEmulator = true;
        if (type != null)
            setEmulatorPayType(type);
    }

    public void loginWithGuester() {
        XDPlatform.getInstance().loginWithGuester();
    }

    public void loginWithWX(Activity act) {
        XDPlatform.getInstance().loginWithWX(act);
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
    }

    public void loginWithQQ() {
        XDPlatform.getInstance().loginWithQQ();
    }

    public void loginWithXD() {
        XDPlatform.getInstance().openLoginView();
    }

    private void hideToolBar() {
    }

    private void showToolBar(int paramInt) {
    }

    public void onDestroy(Context context) {
    }

    public void pause() {
    }

    /**
     * False when no user is logged in; otherwise the logged-in user's own binding state.
     */
    public boolean isBinded() {
        if (!isLogined())
            return false;
        return XDUser.getUser().isBinded();
    }

    /**
     * Each of these switches flips one XDPlatform login-view flag; a later setLoginEntries call
     * overrides the WX, QQ, guest, Apple and TapTap flags but leaves the VC and web-mode flags
     * alone.
     */
    public static void hideWX() {
        XDPlatform.getInstance().setHideWX(true);
    }

    public static void hideQQ() {
        XDPlatform.getInstance().setHideQQ(true);
    }

    public static void hideApple() {
        XDPlatform.getInstance().setHideApple(true);
    }

    public static void showVC() {
        XDPlatform.getInstance().setHideVC(false);
    }

    public static void hideGuest() {
        XDPlatform.getInstance().setHideGuester(true);
    }

    public static void setWXWeb() {
        XDPlatform.getInstance().setUseWXWeb(true);
    }

    public static void setQQWeb() {
        XDPlatform.getInstance().setUseQQWeb(true);
    }

    /**
     * Needs a finished init and a user. The dialog opens when authoriz_state is 0 or below or the
     * phone is missing or empty; for example state 1 with a phone set sends code 26, which
     * mainHandler passes to onRealNameFailed with the message.
     */
    public static void openRealName() {

        if (!isInited) {
            Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
            return;
        }

        if (XDUser.getUser() == null) {
            Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
            return;
        }

        XDUser user = XDUser.getUser();
        if (user.getAuthoriz_state() <= 0 || user.getPhone() == null || user.getPhone().length() <= 0) {
            SpecialGameUtil.openRealNameDialog();
        } else {
            XDPlatform.getLis().onResult(26, "该用户已实名");
        }
    }

    /**
     * Same init and user checks as openRealName, but BindMobileDialog opens regardless of the
     * stored phone.
     */
    public static void openBindMobile() {
        if (!isInited) {
            Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
            return;
        }

        if (XDUser.getUser() == null) {
            Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
            return;
        }

        BindMobileDialog.openBindMobile();
    }

    /**
     * Only a logged-in guest gets the bind view, with isNeedBindCallback set first; any other
     * state, or an exception while checking or opening, sends code 27, which mainHandler turns
     * into onGuestBindFailed and clears that flag.
     */
    public static void openUserBindView() {
        try {
            if (isLoggedIn() && XDUser.getUser().isGuester()) {
                XDPlatform.isNeedBindCallback = true;
                XDViewActivity.showBind(XDPlatform._context, false);
            } else {
                lis.onResult(27, "Wrong user status.");
            }
        } catch (Exception ex) {
            lis.onResult(27, "Internal error");
        }
    }

    /**
     * Unlike openRealName, opens the dialog without checking the user's current authoriz_state or
     * phone.
     */
    public static void openRealNameAndPhoneView() {
        if (!isInited) {
            Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
            return;
        }

        if (XDUser.getUser() == null) {
            Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
            return;
        }

        SpecialGameUtil.openRealNameDialog();
    }

    public static void hideTapTap() {
        XDPlatform.getInstance().setUseTapTap(false);
    }

    /**
     * null restores every entry; otherwise each login type shows only when its key is in the
     * array. For example {"WX_LOGIN", "TAPTAP_LOGIN"} keeps WX and TapTap and hides QQ, guest and
     * Apple. The array itself is also passed to XDPlatform.
     */
    public static void setLoginEntries(String[] entries) {
        XDPlatform.getInstance().setLoginEntriesArray(entries);
        if (entries == null) {
            XDPlatform.getInstance().setHideWX(false);
            XDPlatform.getInstance().setHideQQ(false);
            XDPlatform.getInstance().setHideGuester(false);
            XDPlatform.getInstance().setHideApple(false);
            XDPlatform.getInstance().setUseTapTap(true);
        } else {
            List<String> entry = Arrays.asList(entries);

            XDPlatform.getInstance().setHideWX(!entry.contains("WX_LOGIN"));
            XDPlatform.getInstance().setHideQQ(!entry.contains("QQ_LOGIN"));
            XDPlatform.getInstance().setHideGuester(!entry.contains("GUEST_LOGIN"));
            XDPlatform.getInstance().setUseTapTap(entry.contains("TAPTAP_LOGIN"));
            XDPlatform.getInstance().setHideApple(!entry.contains("APPLE_LOGIN"));
        }
    }

    /**
     * Logs the user out locally before opening registration, without the platform logout and the
     * code 7 or 8 that logout() sends.
     */
    public void openRegisterView() {
        XDUser.logout();
        XDPlatform.getInstance().openRegisterView();
    }

    /**
     * Each call returns a new listener; lis is read when onResult runs, not when the wrapper is
     * made.
     */
    public final OnResultListener getRetInfo() {
        return new OnResultListener() {
            @Override
            public void onResult(int code, String msg) {
                lis.onResult(code, msg);
            }
        };
    }

    /**
     * Fetches the three protocol links and their version container, then lets checkProtocolState
     * decide whether a privacy dialog is needed. Any failure here, whether a bad status, a parse
     * error or a network error, still sends code 100 and calls callback.onSuccess, so this request
     * never blocks initialization. Code 100 sets isProtocolAgreed only when mainHandler handles it
     * on the main thread.
     */
    static void checkAgreementState(final Activity activity, String clientId, final int orientation, final Callback callback) {
        if (activity == null || xdCallback == null) {
            Log.e("xdsdk", " checkOnlineProtocol invalid  activity null or not set callback");
            return ;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {

                XDPlatform.setActivity(activity);

                if (orientation == 0) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                XDPlatform.getInstance(activity, orientation == 0);

                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());

                Map<String, String> params = new HashMap<>();
                params.put("sdk_version", getSDKVersion());
                params.put("client_id", clientId);

                // sdk_version and client_id go as parameters, and the request is sent without
                // device info.
                XDHTTPService.getWithoutDeviceInfo("https://api.xd.com/v3/sdk/get_privacy_protocol", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        XDPlatform.dismissProgressBar();
                        try {
                            if (result.getInt("status") == 1) {
                                JSONObject data = result.getJSONObject("data");
                                if (data.has("user_protocol")) {
                                    XDCore.setUserProtocol(data.getString("user_protocol"));
                                }

                                if (data.has("game_protocol")) {
                                    XDCore.setGameProtocol(data.getString("game_protocol"));
                                }

                                if (data.has("privacy_protocol")) {
                                    XDCore.setPrivacyProtocol(data.getString("privacy_protocol"));
                                }

                                if (data.has("container")) {
                                    XDCore.protocolVersionList = data.optJSONObject("container");
                                }

                                // On status 1 the decision passes to checkProtocolState, which
                                // sends code 100 itself; the return keeps the fallback below from
                                // sending it a second time.
                                XDCore.checkProtocolState(callback);
                                return;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        lis.onResult(100, "");
                        if (callback != null)
                            callback.onSuccess();
                    }

                    @Override
                    public void onFail(int statusCode, JSONObject errorResp) {
                        XDPlatform.dismissProgressBar();
                        lis.onResult(100, "");
                        if (callback != null)
                            callback.onSuccess();
                    }

                    @Override
                    public void onFail(int statusCode, String errorResponse) {
                        XDPlatform.dismissProgressBar();
                        lis.onResult(100, "");
                        if (callback != null)
                            callback.onSuccess();
                    }
                });
            }
        });
    }


    /**
     * Shows a confirm dialog on the current activity and leaves the decision to callback.onConfirm
     * or onCancle; nothing here finishes the activity. callback is used without a null check, so
     * it must be given.
     */
    public static void exit(final ExitCallback callback) {


        XDView.alert(
                ActivityManager.getInstance().currentActivity(),
                "是否确定退出？",
                "",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //通知游戏退出
                        callback.onConfirm();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //通知游戏取消
                        callback.onCancle();
                    }
                },
                "确定",
                "取消");
    }

    /**
     * Ignored unless TapDB was enabled by the appid_info response; setServer follows the same
     * rule.
     */
    public static void setLevel(int level) {
        if (XDPlatform.getInstance().isEnableTapdb()) {
            TapDBHelper.setLevel(level);
        }
    }

    public static void setServer(String server) {
        if (XDPlatform.getInstance().isEnableTapdb()) {
            TapDBHelper.setServer(server);
        }
    }

    /**
     * Meant to mirror the game activity's onResume: sends the ad resume event and resumes the
     * anti-addiction kit. onStop does the reverse and also dismisses the count-time pop as not
     * clicked.
     */
    public static void onResume(Activity activity) {
        AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_RESUME, activity);
        LogUtil.logd("devlog", "on Resume");
        AntiAddictionKit.onResume();
    }

    public static void onStop(Activity activity) {
        XDPlatform.dismissCountTimePop(false);
        AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_PAUSE, activity);
        AntiAddictionKit.onStop();
    }

    static void gameStarted() {
        AntiAddictionKit.gameStarted();
    }

    static void gameStoped() {
        AntiAddictionKit.gameStoped();
    }


    public static EmulatorPayType getEmulatorPayType() {
        return emulatorPayType;
    }

    public static void setEmulatorPayType(EmulatorPayType type) {
        emulatorPayType = type;
    }

    public static String getAdChannelName(Context context) {
        return AdSdkUtill.getChannelName(context);
    }

    /**
     * Role data goes to both XDUser and TapFriendsHelper; roleProfile, when given, reaches only
     * the friends helper.
     */
    static void setRole(String roleId, String roleName, String roleAvatar, String roleProfile) {
        XDUser.setRole(roleId, roleName, roleAvatar);
        TapFriendsHelper.setRole(roleId, roleName, roleAvatar, roleProfile);
    }

    static void setRole(String roleId, String roleName, String roleAvatar) {
        XDUser.setRole(roleId, roleName, roleAvatar);
        TapFriendsHelper.setRole(roleId, roleName, roleAvatar);
    }

    static void clearRole() {
        XDUser.clearRole();
        TapFriendsHelper.clearRole();
    }

    //获取Tap Token
    static void getCurrentTapToken(final boolean refresh, final OnResultListener lis) {
        // This is the only Tap helper that answers a logged-out call, with code -1; the next three
        // do nothing when logged out or given a null listener.
        if (lis != null && isLogined()) {
            TapBindHelper.getTapToken(refresh, lis);
        } else if (lis != null) {
            lis.onResult(-1, "not login");
        }
    }

    //获取Tap user_info
    static void getCurrentUserInfo(final OnResultListener lis) {
        if (lis != null && isLogined()) {
            TapBindHelper.getUserInfo(lis);
        }
    }

    //验证Tap Token
    static void validateTapToken(JSONObject jsonObject, final OnResultListener lis) {
        if (lis != null && isLogined()) {
            TapBindHelper.validateTapToken(jsonObject, lis);
        }
    }

    //绑定Tap账户
    static void bindTapAccount(JSONObject jsonObject, final OnResultListener lis) {
        if (lis != null && isLogined()) {
            TapBindHelper.bindTapAccount(jsonObject, lis);
        }
    }

    //获取Tap Token
    private static OnResultListener tapTokenListener;

    /**
     * Stores the listener that mainHandler answers for code 31, parsing the message text as JSON
     * with an integer code and a result string. A later call replaces the listener, and no login
     * check is made here.
     */
    static void getTapToken(OnResultListener listener) {
        tapTokenListener = listener;

        XDPlatform.autoLoginByTap = true;
        XDPlatform.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDPlatform.getInstance().openGetTapToken();
            }
        });
    }

    //Tap绑定功能
    private static OnResultListener tapBindListener;

    /**
     * Listener for code 30, read the same way as the token listener. It is stored even when nobody
     * is logged in, in which case no dialog opens.
     */
    static void openBindTapDialog(OnResultListener listener) {
        tapBindListener = listener;

        if (isLogined()) {
            XDPlatform.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XDPlatform.getInstance().openTapBindDialog();
                }
            });
        }
    }

    /**
     * On success marks the user as verified with authoriz_state 1, refreshes user info with no
     * listener, and sends code 25, which mainHandler turns into onRealNameSucceed. Failures and
     * logged-out calls produce no callback.
     */
    static void setRealNameInfo(final String name, final String cardNo) {
        if (isLogined()) {
            RealNameHelper.fetch(name, cardNo, XDUser.getUser().getToken(), false, new Callback() {
                @Override
                public void onSuccess(Object... objects) {
                    XDUser.setAuthoriz_state(1);
                    XDLoginService xdls = new XDLoginService();
                    xdls.getUserInfo(null, null);
                    XDPlatform.getLis().onResult(25, "");

                }

                @Override
                public void onFailure(Object... objects) {

                }
            });
        }
    }


    static void openUserMoment(String config, String xdId) {
        // A blank xdId is ignored without a callback.
        if (xdId == null || xdId.trim().length() == 0) {
            return;
        }
        TapMomentHelper.openUserMoment(config, xdId);
    }

    /**
     * protocolType 0, 1 and 2 pick the user, game and privacy link; any other number leaves url
     * null and sends code 102. Code 101 goes out before the web view starts, so the game hears of
     * success before the page loads.
     */
    static void openUserProtocol(int protocolType) {
        if (!isInited) {
            if (lis != null)
                lis.onResult(102, " XDSDK NOT INIT");
            return;
        }
        String url = null;
        switch (protocolType) {
            case 0: {
                url = XDCore.getUserProtocol();
            }
            break;

            case 1: {
                url = XDCore.getGameProtocol();
            }
            break;

            case 2: {
                url = XDCore.getPrivacyProtocol();
            }
            break;
        }

        if (url == null || url.trim().length() <= 0) {
            if (lis != null)
                lis.onResult(102, " invalid protocol url");
            return;
        }

        if (lis != null)
            lis.onResult(101, "");

        Intent intent = new Intent(XDPlatform.getActivity(), XDWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("showPrivacyData", true);

        XDPlatform.getActivity().startActivity(intent);
    }

    /**
     * Second protocol step: may show a privacy dialog, and every path ends in the local callback,
     * which sends code 100 and starts readyCallback.
     */
    private static void checkProtocolState(final Callback readyCallback) {

        final ProtocolConfigUtil protocolConfigUtil = ProtocolConfigUtil.getInstance(XDPlatform.getActivity(), protocolVersionList);
        // Versions are recorded only when this runs with a non-null first argument;
        // onSuccess(null) below passes a null array, which the objects != null check catches, so
        // those paths skip the update.
        final Callback callback = new Callback() {
            @Override
            public void onSuccess(Object... objects) {
                if (objects != null && objects[0] != null)
                    protocolConfigUtil.updateProtocolVersions();
                lis.onResult(100, "");
                if (readyCallback != null)
                    readyCallback.onSuccess();
            }

            @Override
            public void onFailure(Object... objects) {

            }
        };

        // An empty type means nothing needs to be shown, so the else branch finishes the step
        // without a request.
        String type = protocolConfigUtil.checkProtocolState();
        // is_update is 0 on the first check and 1 afterwards, as reported by
        // ProtocolConfigUtil.isFirstCheck.
        if (!TextUtils.isEmpty(type)) {
            //网络获取协议数据
            XDHTTPService.getWithoutDeviceInfo(PROTOCOL_URL + "?type=" + type + "&is_update=" + ((protocolConfigUtil.isFirstCheck() ? 0 : 1)), null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if (result.getInt("status") == 1) {
                            JSONObject data = result.getJSONObject("data");
                            // A title marks content to show; the dialog receives callback, and the
                            // return leaves finishing to the dialog instead of the fallback below.
                            if (data.optString("title", null) != null) {
                                //表示存在需要展示的数据
                                PrivacyData privacyData = PrivacyData.getPrivacyDataFromJson(data);

                                PrivacyDialog dialog = new PrivacyDialog(XDPlatform.getActivity(), privacyData, callback, false);
                                dialog.show();
                                return;
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    callback.onSuccess(null);
                }

                @Override
                public void onFail(int statusCode, String errorResponse) {
                    callback.onSuccess(null);
                }

                @Override
                public void onFail(int statusCode, JSONObject errorResponse) {
                    callback.onSuccess(null);
                }
            });
        } else {
            callback.onSuccess(null);
        }
    }

    /**
     * Set only by mainHandler's code 100 branch; volatile because the login calls may read it on
     * threads other than the main one.
     */
    private static volatile boolean isProtocolAgreed = false;
    private static boolean isBundleIdError = false;

    /**
     * Returns true when a login must stop; the game is told through code 6 (onLoginFailed) unless
     * lis is still null.
     */
    private static boolean checkProtocolBeforeLogin() {
        if (!isProtocolAgreed && lis != null)
            lis.onResult(6, "请在用户同意协议后登录");

        return !isProtocolAgreed;
    }

    private static Application.ActivityLifecycleCallbacks activityCallback;

    private static void setActivityCallback(Activity activity) {
        // A repeated initSDK replaces the listener of the earlier attempt instead of adding one.
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityCallback);
        activity.getApplication().registerActivityLifecycleCallbacks(activityCallback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the activity XDPlatform tracks gets a forced window-focus notification when
                // it resumes; other activities are ignored.
                if (activity == XDPlatform.getActivity()) {
                    activity.onWindowFocusChanged(true);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static String getSDKVersion()
    {
        return "5.3.3";
    }

    /**
     * Created on the main looper, so every code sent through lis is handled on the UI thread.
     * Messages are dropped while no XDCallback is set, a null text becomes a fixed default
     * message, and codes without a branch, such as 9, 12 or 16, are ignored.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            if (xdCallback == null)
                return;

            String obj = msg.obj == null ? "未知错误" : (String) msg.obj;
            switch (msg.what) {
                case 0:
                    // After onInitSucceed the ISC service is registered and the friends helper
                    // starts with the WX and QQ ids and the Moment flag stored during init.
                    xdCallback.onInitSucceed();

                    IscServiceManager.register(IscXDSDKService.class);
                    TapFriendsHelper.init(XDPlatform.getActivity(), XDCore.getWXAppId(), XDCore.getQqAppId(), XDPlatform.getInstance().isEnableMoment());
                    break;

                case 1:
                    xdCallback.onInitFailed(obj);
                    break;

                case 2:
                    Log.d(TAG," game login success");

                    // Code 2 doubles as a game-start signal: with no login in progress it only
                    // calls gameStarted; during a login it completes it. This branch reads
                    // XDUser.getUser() without a null check, so a user must exist whenever
                    // isLogining is true.
                    if (!XDPlatform.isLogining) {
                        AntiAddictionKit.gameStarted();
                    } else {

                        XDUser.getUser().setLoginSuccess(true);

                        if (XDPlatform.getInstance().isEnableTapdb())
                            TapTapAPIHelper.setUser(XDUser.getUser());

                        if (XDPlatform.getInstance().isEnableAdAction()) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("userUniqueId", XDUser.getUser().getID());
                                AdSdkUtill.sendEvent(AdSdkUtill.EVENT_UNIQUE_ID, jsonObject.toString());
                                int account_type = -1;
                                String account_name = "Guest";
                                // Maps the site string to an ad account name: "0" VC, "1"
                                // ZenleLix, "3" QQ, "8" WeiXin, "9" TapTap, and any other site
                                // keeps "Guest". For example site "8" gives account_type 3 and
                                // then "WeiXin".
                                switch (XDUser.getUser().getSite()) {
                                    case "0":
                                        account_type = 0;
                                        break;
                                    case "1":
                                        account_type = 1;
                                        break;
                                    case "3":
                                        account_type = 2;
                                        break;
                                    case "8":
                                        account_type = 3;
                                        break;
                                    case "9":
                                        account_type = 4;
                                        break;
                                }

                                switch (account_type) {
                                    case 0:
                                        account_name = "VC";
                                        break;
                                    case 1:
                                        account_name = "ZenleLix";
                                        break;
                                    case 2:
                                        account_name = "QQ";
                                        break;
                                    case 3:
                                        account_name = "WeiXin";
                                        break;
                                    case 4:
                                        account_name = "TapTap";
                                        break;
                                    default:
                                        break;
                                }
                                AdSdkUtill.sendRegisterEventWithUniqueId(XDPlatform.getActivity(), XDUser.getUser()
                                        .getID(), account_name);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        AntiAddictionKit.gameStarted();
                        Log.d(TAG, " =============game login success=============");

                        xdCallback.onLoginSucceed(XDUser.getUser().getToken());
                        // isLogining is cleared last, so a later code 2 is handled as a game start
                        // only.
                        XDPlatform.isLogining = false;
                    }
                    break;

                // A failed login also clears isLogining, so the next code 2 is not taken as a
                // login.
                case 6:
                    xdCallback.onLoginFailed(obj);
                    XDPlatform.isLogining = false;
                    break;

                case 7:
                case 8:
                    AntiAddictionKit.logout();
                    xdCallback.onLogoutSucceed();
                    XDPlatform.dismissCountTimePop(true);
                    break;

                // A canceled login also signs out locally and on the platform; any exception the
                // platform logout throws is printed and ignored.
                case 5:
                    XDPlatform.isLogining = false;
                    xdCallback.onLoginCanceled();
                    AntiAddictionKit.logout();
                    XDUser.logout();
                    try {
                        XDPlatform.getInstance().logout(new XDNotification.Logout() {

                            @Override
                            public void done() {
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case 17:
                    xdCallback.onPayCompleted();
                    break;

                case 18:
                    xdCallback.onPayFailed(obj);
                    break;

                case 19:
                    xdCallback.onPayCanceled();
                    break;

                // Bind success and bind failure both clear the isNeedBindCallback flag that
                // openUserBindView sets.
                case 24:
                    XDPlatform.isNeedBindCallback = false;
                    XDPlatform.dismissCountTimePopByLoginStateChange();
                    xdCallback.onGuestBindSucceed(XDUser.getUser().getToken());
                    break;

                case 25:
                    XDPlatform.dismissCountTimePopByLoginStateChange();
                    xdCallback.onRealNameSucceed();
                    break;

                case 26:
                    xdCallback.onRealNameFailed(obj);
                    break;

                case 27:
                    XDPlatform.isNeedBindCallback = false;
                    xdCallback.onGuestBindFailed(obj);
                    break;

                // msg.obj must be JSON text with an integer code; malformed text is printed and
                // dropped, and the listener gets nothing. The stored listener stays in place for
                // later results.
                case 30:
                    if(tapBindListener != null){
                        try{
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            tapBindListener.onResult(jsonObject.getInt("code"),jsonObject.optString("result"));
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                    }
                    break;
                case 31:
                    if (tapTokenListener != null ) {
                        try{
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            tapTokenListener.onResult(jsonObject.getInt("code"),jsonObject.optString("result"));
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                    }
                    break;

                // The only place isProtocolAgreed becomes true, which unblocks login, autoLogin,
                // loginByTap and loginByGuest.
                case 100:
                    isProtocolAgreed = true;
                    xdCallback.onProtocolAgreed();
                    break;

                case 101:
                    xdCallback.onProtocolOpenSucceed();
                    break;

                case 102:
                    xdCallback.onProtocolOpenFailed(obj);
                    break;

                case 103:
                    xdCallback.onBindTaptapSucceed(obj);
                    break;

                default:
                    break;
            }
        }
    };
}
