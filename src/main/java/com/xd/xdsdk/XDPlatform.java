/*
 * Routes login, account, payment and anti-addiction countdown requests from a game into the SDK's
 * login service, views and activities, keeping shared state in static fields behind a lazily
 * created singleton. Callers first supply a context or activity and register a result listener.
 * getInstance(ctx, isHor) builds the rootDialog view that several methods draw on, and setActivity
 * supplies the activity the countdown popup attaches to. Outcomes are later reported to the
 * listener as integer codes. All dialog and popup work is posted as Messages to main-looper
 * Handlers, so it may be requested from any thread. The countdown popup combines a lazily built
 * PopupWindow, a java.util.Timer ticking once a second off the main thread, and a span builder
 * that colors numbers and makes the real-name phrase clickable.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.tencent.tauth.Tencent;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Device;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDProgressDialogInfo;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.XDthirdAccesstoken;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The setters and getters below read and write static fields, so every reference, the singleton
 * included, shares one value.
 */
public class XDPlatform extends XDCore {
    /**
     * Values for Message.what on alert_mHandler; they only need to differ from one another within
     * that handler.
     */
    public static final int SHOW_PROGRESSBAR = 1000101;
    public static final int DISMISS_PROGRESSBAR = 1000102;
    public static final int DISMISS_PROGRESSBAR_AUTH_TIMEOUT= 100103;
    public static final int DISMISS_PROGRESSBAR_PAY_TIMEOUT= 100104;
    public static final int SHOW_COUNT_TIME_POP= 100105;
    public static final int DISMISS_COUNT_TIME_POP= 100106;
    public static final int CHANGE_COUNT_TIME_POP= 100107;
    public static final int DISMISS_COUNT_TIME_POP_SIMPLE= 100108;

    /**
     * Delay in milliseconds before a third-party auth or pay timeout message fires; the handler
     * acts then only if isIn3rdActivity is still true.
     */
    private static final long THIRD_ACTIVITY_TIMEOUT = 3000;
    /**
     * The one progress dialog on screen; alert_mHandler creates, replaces and clears it on the
     * main thread, while isProgressDialogShowing only reads it.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    protected static volatile XDPlatform platform;
    public static Handler pingxxHandler;
    /**
     * Orientation last passed to getInstance(ctx, isHor); Pay reuses it when it has to rebuild
     * rootDialog.
     */
    private static Boolean isLandscape = false;
    public static Boolean pingpp_wx_status = true;
    public static Boolean isBinding = false;
    public static Boolean isNeedCallback = true;
    public static Boolean isNeedBindCallback = false; //成功绑定之后，是否需要callback绑定成功的信息
    /**
     * Set when control is handed to another app, as loginWithWX does; the delayed timeout messages
     * close the progress dialog only while it is still true, and clear it when they do.
     */
    public static Boolean isIn3rdActivity = false;
    //是否在注册阶段
    public static Boolean isRegistering = false;
    //是否是自动登录
    public static Boolean isAutoLogin = false;

    public static Boolean autoLoginByTap = false;
    //是否在登录流程中，此时的 code 2 是登录成功
    public static Boolean isLogining = false;
    /**
     * Listener shared by most flows here for reporting result codes; it is set through setLis or
     * set and is null until then.
     */
    private static  OnResultListener lis;
    private static String appid = "";
    private static String appkey = "";
    private static String[] loginEntries;
    private static boolean hideVC=true;
    private static boolean hideGuester;
    private static boolean useWXWeb = false;
    private static boolean hideWX;

    public String currentApp;
    public String currentServerName;
    public String currentSid;
    private String loginMethod = "login";
    public boolean forceLogin = true;

    /**
     * Restores the flow flags to their defaults and closes the countdown popup. Passing false
     * leaves AccountLimitTip open. It then tells the anti-addiction kit that the game has stopped.
     */
    public static void initFlags() {
        isBinding = false;
        isNeedCallback = true;
        isIn3rdActivity = false;
        isRegistering = false;
        isAutoLogin = false;
        autoLoginByTap = false;
        XDPlatform.dismissCountTimePop(false);
        AntiAddictionKit.gameStoped();
    }

    public String[] getLoginEntries() {
        return loginEntries;
    }

    public void setLoginEntriesArray(String[] entries) {
        loginEntries = entries;
    }

    public void setHideGuester(boolean hideguester) {
        hideGuester = hideguester;
    }
    public boolean isHideGuester() {
        return hideGuester;
    }
    /**
     * hideVC starts as true, unlike the other hide flags, which start as false.
     */
    public void setHideVC(boolean hideVC){ XDPlatform.hideVC = hideVC; }
    public boolean isHideVC(){return this.hideVC;}

    public boolean isHideWX() {
        return this.hideWX;
    }

    public void setHideWX(boolean hideWX) {
        this.hideWX = hideWX;
    }
    public boolean isUseWXWeb() {
        return this.useWXWeb;
    }
    public void setUseWXWeb(boolean useWXWeb) {
        this.useWXWeb = useWXWeb;
    }

    private static boolean useQQWeb = false;
    public boolean isUseQQWeb() {
        return this.useQQWeb;
    }
    public void setUseQQWeb(boolean useQQWeb) {
        this.useQQWeb = useQQWeb;
    }
    public boolean isHideQQ() {
        return this.hideQQ;
    }

    public void setHideQQ(boolean hideQQ) {
        this.hideQQ = hideQQ;
    }
    public boolean isHideApple() {
        return this.hideApple;
    }

    public void setHideApple(boolean hideApple) {
        this.hideApple = hideApple;
    }
    public boolean isEnableTapdb() {
        return enableTapdb;
    }

    public void setEnableAntiAddiction(boolean status) {
        enableAntiAddiction = status;
    }

    public boolean isEnableAntiAddiction() {
        return enableAntiAddiction;
    }

    private static boolean hideQQ;
    private static boolean hideApple;

    private static boolean enableTapdb;
    private static boolean enableMoment;
    private static boolean enableAdAction;

    public void setEnableTapdb(boolean status) {
        enableTapdb = status;
    }

    public void setEnableMoment(boolean status) {
        enableMoment = status;
    }

    public boolean isEnableMoment() {
        return enableMoment;
    }

    public boolean isEnableAdAction() {
        return enableAdAction;
    }

    public void setEnableAdAction(boolean status) {
        enableAdAction = status;
    }

    /**
     * useTapTap starts true; changing it through any reference changes it for all callers.
     */
    private static boolean useTapTap = true;
    public boolean isUseTapTap(){ return this.useTapTap; }
    public void setUseTapTap(boolean useTap){  this.useTapTap = useTap; }

    /**
     * Returns the activity last given to setActivity, or null before that; initCountTimePop needs
     * it to inflate and anchor the popup.
     */
    public static Activity getActivity() {
        return _activity;
    }

    /**
     * Sets both _activity and _context, so a later getInstance(ctx, isHor) can repoint _context
     * while _activity stays. The activity is also registered as ActivityManager's default.
     */
    public static void setActivity(Activity activity) {
        _activity = activity;
        _context = activity;
        ActivityManager.getInstance();
        ActivityManager.setDefaultActivity(activity);
    }

    /**
     * Written by setActivity and getInstance(ctx, isHor), last call wins; every activity launch,
     * token store and guest lookup here uses it.
     */
    public static Context _context;
    public static Activity _activity;
    /**
     * Created only by getInstance(ctx, isHor). Methods such as openRegisterView, loginWithQQ,
     * showTwoAuth and openBindPhone dereference it, so that overload must run before them.
     */
    protected  static  XDView rootDialog;
    protected static  XDStartView startDialog;

    /**
     * Double-checked locking: the unsynchronized read keeps the common path lock-free, and the
     * second check inside the lock stops two threads that both saw null from creating two
     * instances. Unlike the other overload, it leaves _context and rootDialog untouched.
     */
    public static XDPlatform getInstance() {
        if (platform == null) {
            synchronized (XDPlatform.class) {
                if (platform == null) {
                    platform = new XDPlatform();
                }
            }
        }

        return platform;
    }

    /**
     * Besides returning the singleton, stores ctx and isHor and builds rootDialog. The view is
     * rebuilt when XDView reports that ctx differs from the one it was made with, so a repeat call
     * with the same context keeps the existing view.
     */
    public static XDPlatform getInstance(Context ctx, Boolean isHor) {
        if (platform == null) {
            synchronized (XDPlatform.class) {
                if (platform == null) {
                    platform = new XDPlatform();
                }
            }
        }
        _context = ctx;
        isLandscape = isHor;
        if (rootDialog == null) {
            Log.i("XDView", "rootDialog inistall");
            rootDialog = new XDView(ctx, isHor);
        } else if(rootDialog.isContextChanged(ctx)) {
            Log.i("XDView", "rootDialog inistall");
            rootDialog = new XDView(ctx, isHor);
        }
        return platform;
    }

    /**
     * Prefers a stored third-party access token: if it is still valid, that token is checked;
     * otherwise the normal user check runs with the shared listener.
     */
    public void checkLoginUser() {
        XDthirdAccesstoken accessToken  = new XDthirdAccesstoken(_context);
        if (accessToken.isTokenValidate()) {
            accessToken.check();
        } else {
            this.checkUser(this.getLis());
        }
    }

    public void checkUser() {
        this.checkUser(this.getLis());
    }

    /**
     * isChangeUser is passed through to XDLoginService.getUser with the app id and key; the stored
     * token is not consulted here.
     */
    public void checkUser(boolean isChangeUser) {
        XDLoginService loginService = new XDLoginService();
        loginService.getUser(this.getLis(), getAppid(), appkey, isChangeUser);
    }

    /**
     * With no stored token, or while binding, this asks for the user with appid and appkey.
     * Otherwise it logs in with the stored token and an empty guest id. getToken must return a
     * non-null string, since equals is called on it.
     */
    public void checkUser(OnResultListener lis) {
        XDLoginService loginService = new XDLoginService();
        XDStoreToken token =  new XDStoreToken(_context);
        String token_string = token.getToken();
        if (token_string.equals("") || isBinding) {
            loginService.getUser(lis, appid, appkey);
        } else {
            loginService.getUserByToken(lis, "");
        }
    }

    /**
     * Logs in by token using the given guest id; the static checkGuester() below decides whether a
     * stored id exists.
     */
    public void checkGuester(String guestId) {
        XDLoginService loginService = new XDLoginService();
        loginService.getUserByToken(this.getLis(), guestId);
    }

    /**
     * If no user is logged in, both stored tokens are cleared before XDStartView opens, so the
     * start screen begins without the old session. If a user is logged in, lis receives code 4 and
     * nothing opens.
     */
    public void openLogin(OnResultListener lis) {
        if (!XDUser.hasLoggedin()) { //未登录
            XDStoreToken token = new XDStoreToken(_context);
            token.cleanToken();
            XDthirdAccesstoken accesstoken  = new XDthirdAccesstoken(_context);
            accesstoken.cleanToken();
            Intent intent = new Intent(_context, XDStartView.class);
            _context.startActivity(intent);
        } else {
            lis.onResult(4, "");
        }
    }

    public void openUserCenter_() {
        XDViewActivity.openUserCenter(_context);
    }

    public void openTapBindDialog() {
        XDViewActivity.openTapBind(_context);
    }

    public void openGetTapToken() {
        XDViewActivity.openGetTapToken(_context);
    }

    /**
     * When no user is logged in, the callback, if any, gets onFailure and no view opens.
     */
    public void openBindPhone(com.xd.sdk.Callback cb) {
        if (XDUser.hasLoggedin()) { //已登录
            rootDialog.showBindPhone(cb);
        } else {
            if (cb != null) {
                cb.onFailure();
            }
        }
    }

    /**
     * The loading dialog's dismissal is only queued on alert_mHandler, so it takes effect after
     * this method returns.
     */
    public void gotoAlipayQRcode(String url) {
        dismissProgressBar();
        rootDialog.gotoAlipayQRcode(url);
    }

    /**
     * Passing true both closes the countdown popup and force-closes AccountLimitTip; the wrapper
     * then forwards logout completion to userNotice.
     */
    public void logout(final XDNotification.Logout userNotice) {
        // 登出时关闭实时计数弹窗
        XDPlatform.dismissCountTimePop(true);
        XDLoginService.logout(new XDNotification.Logout() {
            @Override
            public void done() {
                userNotice.done();
            }
        });
    }

    public void closeRootDialog() {
        rootDialog.dismiss();
    }

    /**
     * Maps a payment result string to a code on XDCore's retInfo listener, not on lis. "9000" and
     * "success" give 17, and "cancel" gives 19. "8000" gives 18 with the status text, and anything
     * else gives 18 with an empty string. resultStatus must be non-null.
     */
    public void triggerPurchase(String resultStatus) {
        //判断resultStatus 为9000则代表支付成功
        OnResultListener lis = XDCore.getInstance().getRetInfo();
        if (resultStatus.equals("9000")) {
            lis.onResult(17,"");
            return;
        } else if (resultStatus.equals("8000")) {
            lis.onResult(18, resultStatus);
            return;
        } else if (resultStatus.equals("success")) {
            lis.onResult(17, "");
            return;
        } else if (resultStatus.equals("cancel")){
            lis.onResult(19, "");
            return;
        }
        lis.onResult(18, "");
    }

    /**
     * Unlike openLogin(lis), this leaves stored tokens alone and reports nothing when a user is
     * already logged in.
     */
    public void openLogin() {
        if (!XDUser.hasLoggedin()) {
            Intent intent = new Intent(_context, XDStartView.class);
            _context.startActivity(intent);
        }
    }

    /**
     * Does nothing when no user is logged in; otherwise the order JSON reaches XDPayActivity as
     * the "orderInfo" string extra.
     */
    public void openPayActivity(JSONObject orderInfo) {
        if (XDUser.hasLoggedin()) {
            Intent intent = new Intent(_context, XDPayActivity.class);
            intent.putExtra("orderInfo", orderInfo.toString());
            _context.startActivity(intent);
        }
    }

    public void openLoginView() {
        XDViewActivity.showLogin(_context);
    }

    @Override
    public void openRegisterView() {
        rootDialog.showRegister(false);
    }

    public void openLoginViewAndQQ() {
        if (!XDUser.hasLoggedin()) { //未登录
            rootDialog.showQQLoginDirect(true);
        }
    }

    public void openWechatQRCode() {
        if (!XDUser.hasLoggedin()) { //未登录
            rootDialog.showWechatQRCode(true);
        }
    }

    public void showTwoAuth(String uid,String phone, String username, String password) {
        rootDialog.showTwoAuth(uid, phone, username, password);
    }

    /**
     * The whole flow runs on the UI thread of ActivityManager's current activity, so that activity
     * must exist. The order map becomes a JSONObject and reaches openPayActivity through
     * pay_mHandler. That happens at once when getNeedChargeShiming() is 0, or after the real-name
     * check reports status 2.
     */
    public void Pay(final Context ctx, final Map<String, String>  info) {
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds rootDialog from the given context and the last orientation when
                // getInstance(ctx, isHor) has not run yet.
                if (rootDialog == null) {
                    // 尚未初始化，重新初始化
                    XDPlatform.getInstance(ctx, isLandscape);
                }
                if (XDCore.getNeedChargeShiming() == 0) {
                    Message mmsg = new Message();
                    mmsg.obj = new JSONObject(info);
                    pay_mHandler.sendMessage(mmsg);
                } else {
                    // 实名认证
                    XDLoginService loginService = new XDLoginService();
                    // The check mode is 3 when getNeedChargeShiming() is 1, and 0 for any other
                    // non-zero value. Status 2 continues to payment; any other status ends with
                    // code 18 on lis.
                    loginService.checkCurrentUserRealName(new OnResultListener() {
                        @Override
                        public void onResult(int status, String string) {
                            if (status == 2) {
                                // A freshly submitted real-name form is reported to lis as code
                                // 25, and payment still goes ahead afterwards.
                                if (string.equals("REALNAME_SUBMIT_SUCCESS")) {
                                    getLis().onResult(25, "");
                                }
                                Message mmsg = new Message();
                                mmsg.obj = new JSONObject(info);
                                pay_mHandler.sendMessage(mmsg);
                            } else {
                                // A cancelled real-name step is reported with its own
                                // payment-specific text; other strings pass through unchanged.
                                if (string.equals("REALNAME_CANCEL")) {
                                    string = "PAY_REALNAME_FAIL";
                                }
                                XDPlatform.getLis().onResult(18, string);
                            }
                        }
                    }, XDCore.getNeedChargeShiming() == 1 ? 3 : 0);
                }
            }
        });
    }

    /**
     * Moves onto the main looper. openPayActivity then applies its own logged-in check, so a user
     * who logged out in between gets no pay screen.
     */
    private static final Handler pay_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            XDPlatform.getInstance().openPayActivity((JSONObject)msg.obj);
        }
    };

    /**
     * Appends four key/value pairs into a JSONStringer the caller has already opened with object()
     * and will close itself; with no context, nothing is added. For example, SDK level 30 gives
     * system "android30", and model joins manufacturer and model with a space.
     */
    public static void addDeviceInformation(JSONStringer data) {
        if (_context == null)
            return;
        try {
            data.key("did").value(Device.instance().getId());
            data.key("system").value("android" + Integer.toString(android.os.Build.VERSION.SDK_INT));
            data.key("sdk_version").value(getSDKVersion());
            data.key("model").value(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Each value is read with getString, so numbers and booleans come back as text. If a read
     * throws JSONException, the loop stops and the keys read so far are returned.
     */
    public static Map<String, String> jsonToMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator keys = json.keys();
        try {
            while (keys.hasNext()) {
                String key = (String) keys.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static String getAppid() {
        return appid;
    }

    public static void setAppid(String appidString) {
        appid = appidString;
    }

    public static OnResultListener getLis() {
        return lis;
    }

    public static void setLis(OnResultListener lisOut) {
        lis = lisOut;
    }

    /**
     * Registers the listener and app id together; the login and pay flows read both back through
     * the static getters.
     */
    public static void set(OnResultListener lis, String appid) {
        setLis(lis);
        setAppid(appid);
    }

    public static boolean enableAntiAddiction;

    /**
     * Uses the default wording, is not cancelable and has no return button.
     */
    public static final void showProgressBar(Context context) {
        showProgressBar(context, "  载入中  ", false, false);
    }

    /**
     * Packs the options into an XDProgressDialogInfo and queues it, so it may be called off the
     * main thread; the dialog itself is built in alert_mHandler.
     */
    public static final void showProgressBar(Context context, String content,  boolean canBeCancelled, boolean showReturnButton) {
        Message mmsg = new Message();
        mmsg.what = SHOW_PROGRESSBAR;
        XDProgressDialogInfo info = new XDProgressDialogInfo();
        info.setContext(context);
        info.setContent(content);
        info.setCancelable(canBeCancelled);
        info.setReturnButtonShow(showReturnButton);
        mmsg.obj = info;
        alert_mHandler.sendMessage(mmsg);
    }

    /**
     * Reads the dialog from the caller's thread; an exception from isShowing is treated as not
     * showing.
     */
    public boolean isProgressDialogShowing() {
        try {
            return mProgressDialog != null && mProgressDialog.isShowing();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes and forgets a dialog still on screen, so that SHOW_PROGRESSBAR does not leave an
     * older one behind. A dialog that is no longer showing keeps its reference until it is
     * replaced.
     */
    private static void checkProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 实时时间计时弹窗
    private static PopupWindow mCountTimePop;
    // 倒计时定时器的时间
    private static volatile int currentTimerTime;
    /**
     * Drives the countdown. It is non-null only while a countdown of 60 seconds or less runs.
     * DISMISS_COUNT_TIME_POP clears it, as does the task itself once the counter drops below zero.
     */
    private static Timer countTimeTimer;

    /**
     * Applies every progress dialog and countdown popup change on the main thread. Any exception
     * inside a case is caught and printed, so one bad message does not escape handleMessage.
     */
    private static final Handler alert_mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SHOW_PROGRESSBAR:
                            XDProgressDialogInfo info = (XDProgressDialogInfo) msg.obj;
                            // Any dialog still showing is closed before the new one takes over the
                            // reference.
                            checkProgressDialog();
                            mProgressDialog = new ProgressDialog(info.getContext());
                            mProgressDialog.setMessage(info.getContent());
                            mProgressDialog.setCancelable(info.isCancelable());
                            if (info.isReturnButtonShow()) {
                                // The listener is empty. ProgressDialog inherits AlertDialog's
                                // buttons, which close the dialog after their listener runs, so
                                // this button simply lets the user close it.
                                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "返回",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                            }
                            mProgressDialog.show();
                            break;
                        case DISMISS_PROGRESSBAR:
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            break;
                        // Arrives THIRD_ACTIVITY_TIMEOUT after thirdAuthTimeout. If the flow has
                        // already returned and cleared isIn3rdActivity, the dialog is left as it
                        // is.
                        case DISMISS_PROGRESSBAR_AUTH_TIMEOUT:
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                if (isIn3rdActivity) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                    isIn3rdActivity = false;
                                }
                            }
                            break;
                        // The pay variant also finishes XDPayActivity and reports code 18 to lis.
                        // It does so only when the dialog is still showing and isIn3rdActivity is
                        // still set.
                        case DISMISS_PROGRESSBAR_PAY_TIMEOUT:
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                if (isIn3rdActivity) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                    isIn3rdActivity = false;
                                    // 关闭支付界面
                                    ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                                    getLis().onResult(18, "支付超时");
                                }
                            }
                            break;
                        // arg1 carries the seconds left, and obj carries the title, desc and
                        // finalDesc texts built by showCountTimePop. A missing key throws, and the
                        // popup is not shown.
                        case SHOW_COUNT_TIME_POP:
                            int timerCount = msg.arg1;
                            int popType = msg.arg2;
                            try {
                                JSONObject obj = (JSONObject) msg.obj;
                                initCountTimePop(obj.getString("title"), obj.getString("desc"), timerCount, obj.getString("finalDesc"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // Always hides the popup and stops any running timer; when arg1 is greater
                        // than 0, it also force-closes AccountLimitTip.
                        case DISMISS_COUNT_TIME_POP:
                            if (mCountTimePop != null && mCountTimePop.isShowing()) {
                                mCountTimePop.dismiss();
                            }
                            try {
                                if (countTimeTimer!=null){
                                    countTimeTimer.purge();
                                    countTimeTimer.cancel();
                                    countTimeTimer = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // arg1 大于 0 时同时关闭账号限制提示
                            boolean isUnsubscribe = msg.arg1 > 0;
                            int type = msg.arg2;
                            if (isUnsubscribe) {
                                try {
                                    AccountLimitTip.forceClose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Only the countdown-ended path, dismissCountTimePop(title, desc),
                            // sends an obj; every other dismissal ends here.
                            if (msg.obj == null) {
                                return;
                            }
                            try {
                                JSONObject obj = (JSONObject) msg.obj;
                                String title = obj.optString("title");
                                String desc = obj.optString("desc");
                                XDUser User = XDUser.getUser();
                                if (User==null){
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // arg1 holds the seconds left, posted by the timer task.
                        case CHANGE_COUNT_TIME_POP:
                            int remainTime = msg.arg1;
                            changeCountTimePop(remainTime);
                            break;
                        // Only hides the popup. A running timer is not stopped here; it posts
                        // DISMISS_COUNT_TIME_POP itself once the counter passes zero.
                        case DISMISS_COUNT_TIME_POP_SIMPLE:
                            if (mCountTimePop != null && mCountTimePop.isShowing()) {
                                mCountTimePop.dismiss();
                            }
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    /**
     * Shows or refreshes the anti-addiction countdown popup. Nothing happens without a logged-in
     * user or when type is 0; any other type first closes the current XDAlert. A positive
     * timerCount posts SHOW_COUNT_TIME_POP with text chosen by type. A count of zero or below is
     * stored and followed by a dismiss carrying title and finalDesc.
     */
    public static void showCountTimePop(String finalDesc, String title, int timerCount, int type) {
        if (XDUser.getUser() == null) {
            return;
        }
        if (type == 0 ) {
            return;
        }else{
            XDAlert.dismissCurrentAlert();
        }
        // Keeps a running short countdown from restarting. For example, a call with timerCount 30
        // while the popup shows and currentTimerTime is 12 returns here, so the countdown
        // continues from 12.
        if (timerCount> 0 && timerCount<= 60
                && mCountTimePop != null && mCountTimePop.isShowing()
                && currentTimerTime > 0 && currentTimerTime <= 60) {
            return;
        }
        if (timerCount> 0) {
            Message mmsg = alert_mHandler.obtainMessage();
            mmsg.arg1 = timerCount;
            mmsg.arg2 = type;
            JSONObject obj = new JSONObject();
            String str = " ";
            try{
                // For type 2, authorization state 0 picks the wording containing the real-name
                // phrase that getSpannableString makes clickable; any other state picks the
                // daily-limit wording. For both types, a count above 60 is shown as a fixed 15
                // minutes and 60 or less as exact seconds. Any type other than 1 or 2 keeps the
                // single space.
                if (type == 2) {
                    str = XDUser.getUser().getAuthoriz_state() == 0 ?
                            timerCount>60?"您的游戏体验时间还剩余 15 分钟，登记实名信息后可深度体验。":"您的游戏体验时间还剩余 "+timerCount+" 秒，登记实名信息后可深度体验。"
                            : timerCount>60?"您今日游戏时间还剩余 15 分钟，请注意适当休息。"  :  "您今日游戏时间还剩余 "+timerCount+" 秒，请注意适当休息。";
                }else if(type == 1){
                    str = timerCount>60?"距离健康保护时间还剩余 15 分钟，请注意适当休息。"  :  "距离健康保护时间还剩余 "+timerCount+" 秒，请注意适当休息。";
                }
                obj.put("desc", str);
                obj.put("title", title);
                obj.put("finalDesc", finalDesc);
            }catch (Exception e){
                e.printStackTrace();
            }
            mmsg.obj = obj;
            mmsg.what = SHOW_COUNT_TIME_POP;
            alert_mHandler.sendMessage(mmsg);
        } else {
            // After this store, currentTimerTime is 0 or less, so a later call with a positive
            // count is no longer blocked by the check above.
            currentTimerTime = timerCount;
            XDPlatform.dismissCountTimePop(title, finalDesc);
        }
    }

    /**
     * The flag goes into arg1, which the handler reads to decide whether to force-close
     * AccountLimitTip, so a logout (true) also closes that tip.
     */
    public static void dismissCountTimePop(boolean isUnsubscribe) {
        Log.d("CountTimePop", " dismissCountTimePop isLogout= "+isUnsubscribe);
        Message mmsg = alert_mHandler.obtainMessage();
        mmsg.arg1 = isUnsubscribe?1:0;
        // arg2 mirrors the flag; the handler reads it into type but acts only on arg1.
        mmsg.arg2 = isUnsubscribe?1:0;
        mmsg.what = DISMISS_COUNT_TIME_POP;
        alert_mHandler.sendMessage(mmsg);
    }
    //用在登录登出状态改变的地方
    public static void dismissCountTimePopByLoginStateChange(){
        //处于登录状态
        XDUser User = XDUser.getUser();
        // A user with a non-empty token counts as logged in. The dismiss then carries arg1 1,
        // which stops the timer and force-closes AccountLimitTip. Otherwise the popup is only
        // hidden.
        if (User != null && User.getToken() != null && User.getToken().length()>0){
            Message mmsg = alert_mHandler.obtainMessage();
            mmsg.arg1 = 1;
            mmsg.what = DISMISS_COUNT_TIME_POP;
            alert_mHandler.sendMessage(mmsg);
        }else{
            dismissCountTimePopSimple();
        }
    }
    /**
     * Hides the popup without touching the timer or AccountLimitTip.
     */
    public static void dismissCountTimePopSimple() {
        Log.d("CountTimePop", "dismissCountTimePopSimple");
        Message mmsg = alert_mHandler.obtainMessage();
        mmsg.what = DISMISS_COUNT_TIME_POP_SIMPLE;
        alert_mHandler.sendMessage(mmsg);
    }
    /**
     * Called when a countdown ends. obtainMessage leaves arg1 at 0, so AccountLimitTip is not
     * force-closed, and the non-null obj carries the title and final text to the handler.
     */
    private static void dismissCountTimePop(String title,String desc) {
        Message mmsg = alert_mHandler.obtainMessage();
        mmsg.what = DISMISS_COUNT_TIME_POP;
        JSONObject obj = new JSONObject();
        try {
            obj.put("title", title);
            obj.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mmsg.obj = obj;
        alert_mHandler.sendMessage(mmsg);
    }

    /**
     * Runs on the main thread from SHOW_COUNT_TIME_POP and needs setActivity to have supplied an
     * activity. The PopupWindow is built once, with its size fixed by the orientation at that
     * moment: 350 by 65 dp in portrait, 520 by 41 dp otherwise. Later calls reuse it, closing it
     * first when it is showing so that showAtLocation can place it again.
     */
    private static void initCountTimePop(String title, String countTimeInfo, int timeLeft, String finalDesc) {
        if (mCountTimePop == null) {
            mCountTimePop = new PopupWindow();
            View popView = LayoutInflater.from(getActivity()).inflate(Res.layout("pop_count_time"), null);
            mCountTimePop.setContentView(popView);
            mCountTimePop.setOutsideTouchable(false);
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCountTimePop.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, getActivity().getResources().getDisplayMetrics()));
                mCountTimePop.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getActivity().getResources().getDisplayMetrics()));
            } else {
                mCountTimePop.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, getActivity().getResources().getDisplayMetrics()));
                mCountTimePop.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 520, getActivity().getResources().getDisplayMetrics()));
            }
        } else if (mCountTimePop.isShowing()) {
            mCountTimePop.dismiss();
        }
        // The shared counter restarts from timeLeft even when a timer is already running, and that
        // timer continues from the new value.
        currentTimerTime = timeLeft;
        View contentView = mCountTimePop.getContentView();
        TextView popCountTime = (TextView) contentView.findViewById(Res.id("tv_pop_count_content"));
        // LinkMovementMethod is what lets the ClickableSpan from getSpannableString receive taps.
        popCountTime.setMovementMethod(LinkMovementMethod.getInstance());
        ImageButton exitPopCountTime = (ImageButton) contentView.findViewById(Res.id("ib_pop_count_close"));
        exitPopCountTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountTimePop.dismiss();
            }
        });
        //! 此处显示长文字的弹窗
        popCountTime.setText(getSpannableString(countTimeInfo, false, timeLeft));
        // Only counts of 60 seconds or less tick; a longer count shows static text with no timer.
        // An existing timer is kept instead of scheduling a second one.
        if (timeLeft <= 60) {
            if(countTimeTimer == null) {
                countTimeTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread, so UI updates go through alert_mHandler. With
                        // timeLeft 3, the ticks post 2, 1 and 0. The fourth tick drops the counter
                        // to -1 and ends the countdown about four seconds after the start.
                        currentTimerTime--;
                        if (currentTimerTime >= 0) {
                            Message mmsg = alert_mHandler.obtainMessage();
                            mmsg.what = CHANGE_COUNT_TIME_POP;
                            mmsg.arg1 = currentTimerTime;
                            alert_mHandler.sendMessage(mmsg);

                        }  else {
                            // Read once: a dismiss on the main thread may clear the field meanwhile.
                            Timer timer = countTimeTimer;
                            if (timer != null) {
                                timer.purge();
                                timer.cancel();
                            }
                            countTimeTimer = null;
                            XDPlatform.dismissCountTimePop(title, finalDesc);
                        }
                    }
                };
                // The first tick comes after one second, then one every second.
                countTimeTimer.schedule(timerTask, 1000, 1000);
            }
        }
        // The popup is centered at the top of the activity's decor view, 100 dp down in portrait
        // and 40 dp otherwise.
        int top = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 100 : 40;
        mCountTimePop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, getActivity().getResources().getDisplayMetrics()));
    }


    /**
     * Rebuilds the text from what the view currently shows, replacing its first number with
     * timeLeft. toString drops the spans, and getSpannableString adds them again. Does nothing
     * when the popup is not showing.
     */
    private static void changeCountTimePop(int timeLeft) {
        if (mCountTimePop != null && mCountTimePop.isShowing()) {
            try {
                View contentView = mCountTimePop.getContentView();
                TextView popCountTime = (TextView) contentView.findViewById(Res.id("tv_pop_count_content"));
                popCountTime.setText(getSpannableString(popCountTime.getText().toString(), true, timeLeft));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds text with its digit runs colored and the real-name phrase clickable. textSplits
     * holds the pieces around the numbers and numSplits holds the numbers. numSplits is offset by
     * one, because text starting with a non-digit yields a leading empty string. For "还剩余 45
     * 秒，..." textSplits is ["还剩余 ", " 秒，..."] and numSplits is ["", "45"], so each number follows
     * textSplits[index] at numSplits[index + 1]. Null input gives empty text.
     */
    private static SpannableStringBuilder getSpannableString(String countTimeInfo, boolean isRealTime, int timeLeft) {
        if (countTimeInfo == null) {
            return new SpannableStringBuilder("");
        }
        Pattern p = Pattern.compile("\\d+");
        String[] textSplits = p.split(countTimeInfo);
        String[] numSplits = countTimeInfo.split("\\D+");
        // When updating live, the first number is the one replaced with timeLeft. Text containing
        // no number leaves numSplits shorter than 2 and is kept as is.
        if (numSplits.length > 1 && isRealTime) {
            numSplits[1] = timeLeft + "";
        }
        // One style instance serves every number. CharacterStyle.wrap gives each setSpan a
        // distinct object, because attaching the same span object again moves it instead of adding
        // a second one.
        ForegroundColorSpan numSpan = new ForegroundColorSpan(Color.parseColor("#ff6600"));
        // A tap opens the real-name dialog with mode 3 and hides the popup.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                SpecialGameUtil.openRealNameDialog(3);
                mCountTimePop.dismiss();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff6600"));
                ds.setUnderlineText(false);
            }
        };
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // i 为当前已拼接文本的长度
        int i = 0;
        for (int index = 0; index < textSplits.length; index++) {
            String textItem = textSplits[index];
            int textLength = textItem.length();
            builder.append(textItem);
            // The phrase is six characters long, hence the end offset start + 6. Adding i, the
            // builder length before this piece, turns the index within the piece into a position
            // in the builder.
            if (textItem.contains("登记实名信息")) {
                int indexstart = i + textItem.indexOf("登记实名信息");
                builder.setSpan(clickableSpan, indexstart, indexstart + 6,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (numSplits.length > index + 1) {
                String timeItem = numSplits[index + 1];
                int timeLength = timeItem.length();
                builder.append(timeItem);
                // Continuing the example, the 4-character first piece plus "45" gives a color span
                // from 4 to 6 and moves i to 6.
                builder.setSpan(CharacterStyle.wrap(numSpan), i + textLength, i + textLength + timeLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                i = i + textLength + timeLength;
            } else {
                i = i + textLength;
            }
        }
        return builder;
    }

    /**
     * Queued like showProgressBar, so it takes effect after any show messages sent before it.
     */
    public static final void dismissProgressBar() {
        Message mmsg = new Message();
        mmsg.what = DISMISS_PROGRESSBAR;
        alert_mHandler.sendMessage(mmsg);
    }
    /**
     * Schedules nothing unless isIn3rdActivity is already true; the delayed message checks the
     * flag again when it fires.
     */
    public static void thirdAuthTimeout() {
        Message mmsg = new Message();
        mmsg.what = DISMISS_PROGRESSBAR_AUTH_TIMEOUT;
        if (isIn3rdActivity) {
            alert_mHandler.sendMessageDelayed(mmsg, THIRD_ACTIVITY_TIMEOUT);
        }
    }
    /**
     * Works like thirdAuthTimeout, but its message also finishes the pay screen and reports a
     * timeout. payWithWX does not set isIn3rdActivity, so the caller must have set it.
     */
    public static void thirdPayTimeout() {
        Message mmsg = new Message();
        mmsg.what = DISMISS_PROGRESSBAR_PAY_TIMEOUT;
        if (isIn3rdActivity) {
            alert_mHandler.sendMessageDelayed(mmsg, THIRD_ACTIVITY_TIMEOUT);
        }
    }

    public static Boolean getLandscape() {
        return isLandscape;
    }

    /**
     * Returns an empty string and logs an error when no context has been set.
     */
    public static String getPackageName() {
        if (_context == null) {
            Log.e("error", "getPackageName : _context is null");
            return "";
        }
        return _context.getPackageName();
    }

    /**
     * The helper is reused while XDWxLoginUitl's recorded activity is the one passed in; a
     * different activity gets a new helper.
     */
    private static XDWxLoginUitl wxLoginUtil;
    @Override
    public  void loginWithWX(Activity activity){
        if (wxLoginUtil == null || XDWxLoginUitl.getActivity_() != activity){
            Log.d("SDKLib", activity.toString());
            wxLoginUtil = null;
            wxLoginUtil = new XDWxLoginUitl(activity);
        }
        // Marks the hand-off to another app, so that thirdAuthTimeout can later close the progress
        // dialog.
        isIn3rdActivity = true;
        wxLoginUtil.openWXLoginApk("login","",activity);
    }

    public void payWithWX(Activity activity, String orderInfo) {
        if (wxLoginUtil == null || XDWxLoginUitl.getActivity_() != activity){
            Log.d("SDKLib", activity.toString());
            wxLoginUtil = null;
            wxLoginUtil = new XDWxLoginUitl(activity);
        }
        wxLoginUtil.openWXLoginApk("pay", orderInfo, activity);
    }

    /**
     * The host activity's onActivityResult data goes both to the QQ SDK, with QQAPIHelper's login
     * listener, and to the WeChat helper.
     */
    public static void onActivityResultData (int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, QQAPIHelper.getLoginListener());
        XDWxLoginUitl.onActivityResultData(requestCode, resultCode, data);
    }

    @Override
    public void loginWithQQ() {
        rootDialog.showQQLoginDirect(false);
    }

    @Override
    public void loginWithGuester() {
        checkGuester();
    }

    /**
     * Guest ids are stored per app id. With none stored, a new guest user is requested; otherwise
     * the stored id logs in through checkGuester(guestId).
     */
    public static void checkGuester(){
        GuestId guestIdCheck = new GuestId(_context, XDPlatform.getAppid());
        String guestId = guestIdCheck.getGuestId();
        if (guestId.equals("")) { //本地没有存储
            XDLoginService loginService = new XDLoginService();
            loginService.getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
        } else {
            XDPlatform.getInstance().checkGuester(guestId);
        }
    }

    /**
     * Sends the package name, version code and configured ids as query parameters, then shows a
     * toast with the outcome; on success the response body is also logged.
     */
    public void sendUsageAndDiagnosticsInformation() {
        Map<String, String> params = new HashMap<>();
        params.put("pkg", getPackageName());
        params.put("ver",getVersionCode(_context));
        params.put("t", "android");
        params.put("xd_appid", getAppid());
        params.put("ename", getAlipayEname());
        params.put("wx_appid", getWXAppId());
        params.put("wx_qrcode_appid", getWxQrcodeAppid());
        params.put("qq_appid", getQqAppId());
        params.put("kf_app", getKfApp());
        params.put("pingpp_appid", getPingppAppId());
        params.put("relation_confirmed", getRelationConfirmed());
        params.put("taptap_appid", getTaptapId());
        XDHTTPService.get("https://diagnostics.example/check.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Toast.makeText(_context, "成功发送诊断信息", Toast.LENGTH_SHORT).show();
                Log.e(TAG, response);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Toast.makeText(_context, "诊断信息发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns versionCode as text, or an empty string when the package is not found.
     */
    public static String getVersionCode(Context context){
        String verCode = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            verCode = packInfo.versionCode + "";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Returns the simple class name of the first stack frame, from index 2 on, that lies outside
     * XDPlatform. For example, "a.b.MainActivity" gives "MainActivity". TAG is kept when every
     * such frame belongs here.
     */
    public static String getTag() {
        StackTraceElement[] stackTraceElements
                = (new Throwable()).fillInStackTrace().getStackTrace();
        String tag = XDPlatform.TAG;

        for (int lineNumber = 2;
             lineNumber < stackTraceElements.length;
             lineNumber++)
            if (!stackTraceElements[lineNumber].getClassName().equals(XDPlatform.class.getName())) {
                String className = stackTraceElements[lineNumber].getClassName();
                tag = className.substring(className.lastIndexOf('.') + 1);
                break;
            }

        return tag;
    }

    public static String buildMessage(String message) {
        StackTraceElement[] stackTraceElements
                = (new Throwable()).fillInStackTrace().getStackTrace();
        String caller = XDPlatform.TAG;

        // From index 2 on, XDPlatform's own frames are skipped, so caller is the first method
        // outside it; TAG is kept only when there is none.
        for (int lineNumber = 2;
             lineNumber < stackTraceElements.length;
             lineNumber++)
            if (!stackTraceElements[lineNumber].getClassName().equals(XDPlatform.class.getName())) {
                caller = stackTraceElements[lineNumber].getMethodName();
                break;
            }

        // For example, message "done" logged from onCreate on thread 12 gives "[12] onCreate:
        // done"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "[%d] %s: %s",
                Thread.currentThread().getId(), caller, message);
    }
}
