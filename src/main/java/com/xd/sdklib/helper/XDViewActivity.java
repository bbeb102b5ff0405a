/*
 * Android activity that hosts an XDView for the SDK's login, user-center, two-step-auth and bind
 * screens, plus TapTap bind and token flows. Static launchers start it with an "action" extra;
 * onCreate sizes the window, builds the XDView and dispatches on that action, checking XDUser
 * state again and finishing when the state does not fit. The TapTap flows show a progress bar,
 * start TapTap login after 500 ms, and send the outcome to the platform listener as JSON with code
 * and result. onDestroy dismisses the view and, for every other action, closes the remaining
 * instances and reports request code 10 to XDPlatform. showTwoAuth and showBind reuse a live
 * instance from ActivityManager when one exists.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.taptap.sdk.AccessToken;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于处理View显示
 */
public class XDViewActivity extends BaseActivity {

    public static final String TAG = "XDViewActivity";

    // 显示登录界面
    public static final int SHOW_LOGIN = 0;

    // 显示用户中心界面
    public static final int OPEN_USERCENTER = 1;

    // 显示二次授权界面
    public static final int SHOW_TWOAUTH = 2;

    // 显示绑定界面
    public static final int SHOW_BIND = 3;

    // 显示TAP绑定界面
    public static final int SHOW_TAP_BIND = 4;

    // 调用TAP登陆
    public static final int INVOKE_TAP_LOGIN = 5;

    //获取TAP Token
    public static final int GET_TAP_TOKEN = 6;

    /**
     * Created in onCreate and dismissed in onDestroy.
     */
    private XDView xdView;
    private Context mContext;
    /**
     * Stays -1 until onCreate reads the intent; onDestroy uses it to decide whether to report back
     * to the platform.
     */
    private int action = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets fetchActivity and finishActivity in the static helpers find this
        // instance.
        ActivityManager.getInstance().addActivity(this);
        mContext = this;
        // The window size from XDView is treated as dp and converted to pixels for the current
        // density.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
        attributes.width = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);

        xdView = new XDView(this, XDPlatform.getLandscape());
        xdView.setContainerActivity(this);

        Intent intent = getIntent();
        action = intent.getIntExtra("action", -1);
        // Each case checks login state again, because the activity may be recreated after the
        // session has changed; a case whose state does not fit finishes the activity. An unknown
        // action shows nothing.
        switch (action) {
            case SHOW_LOGIN :
                // With isUpgrade set, the login screen is shown even when a user is already logged
                // in.
                if (getIntent().getBooleanExtra("isUpgrade", false)) {
                    xdView.showLogin();
                } else {
                    if (!XDUser.hasLoggedin()) {
                        xdView.showLogin();
                    } else {
                        finish();
                    }
                }
                break;
            case OPEN_USERCENTER :
                if (XDUser.hasLoggedin())
                    xdView.showUserCenter();
                else
                    finish();
                break;
            case SHOW_TWOAUTH :
                // Two-step auth runs before a session exists. The credentials come from the extras
                // that showTwoAuth puts on the intent.
                if (!XDUser.hasLoggedin()) {
                    String uid = getIntent().getStringExtra("uid");
                    String phoneNumber = getIntent().getStringExtra("phoneNumber");
                    String username = getIntent().getStringExtra("username");
                    String password = getIntent().getStringExtra("password");
                    xdView.showTwoAuth(uid, phoneNumber, username, password);
                } else {
                    finish();
                }
                break;
            case SHOW_BIND :
                // Binding is offered only to guest accounts, whose token equals their id.
                // show_bind defaults to true when the extra is absent.
                if (XDUser.hasLoggedin() && XDUser.getUser() != null && XDUser.getUser().isGuester()) {
                    boolean showprompt = getIntent().getBooleanExtra("show_bind", true);
                    xdView.showBind(showprompt);
                } else {
                    finish();
                }
                break;
            case SHOW_TAP_BIND :
                if (XDUser.hasLoggedin() && XDUser.getUser() != null) {
                    handleBindTap(new OnResultListener() {

                        @Override
                        public void onResult(int state, String data) {
                            // Wraps the bind outcome as {code, result} and sends it to the
                            // platform listener under code 30.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("code", state);
                                json.put("result", data);
                                XDPlatform.getLis().onResult(30, json.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    finish();
                }
                break;
            case INVOKE_TAP_LOGIN :
                // Unlike the other cases, this starts TapTap login without checking the login
                // state.
                xdView.showTapTapLogin(XDViewActivity.this);
                break;
            case GET_TAP_TOKEN :
                if (XDUser.hasLoggedin() && XDUser.getUser() != null) {
                    handleGetTapToken(new OnResultListener() {
                        @Override
                        public void onResult(int state, String data) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("code", state);
                                json.put("result", data);
                                // Same {code, result} wrapping as the bind flow, sent under code
                                // 31.
                                XDPlatform.getLis().onResult(31, json.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    finish();
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        XDPlatform.thirdAuthTimeout();
    }

    @Override
    protected void onDestroy() {
        // The view is dismissed before super.onDestroy, while the activity is still alive.
        xdView.dismiss();
        mContext = null;
        super.onDestroy();

        // TAP绑定和获取TAP Token会自行结束界面
        if (action != SHOW_TAP_BIND && action != GET_TAP_TOKEN) {
            // Closes any other instances still in the stack, for example one created by a second
            // launcher call.
            if (ActivityManager.getInstance().isActivityInStack(this)) {
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
            }
            // Sends request code 10 with result 0 and no data to the platform, unless the TapTap
            // auto-login flag is set.
            if (!XDPlatform.autoLoginByTap)
                XDPlatform.onActivityResultData(10, 0, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to XDPlatform before the default handling.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty, so the back key cannot close these screens.
     */
    @Override
    public void onBackPressed() {
    }

    private XDView getXdView() {
        return xdView;
    }

    public static void showLogin(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", SHOW_LOGIN);
        context.startActivity(intent);

    }

    public static void openUserCenter(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", OPEN_USERCENTER);
        context.startActivity(intent);

    }

    public static void openTapBind(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", SHOW_TAP_BIND);
        context.startActivity(intent);
    }

    public static void openGetTapToken(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", GET_TAP_TOKEN);
        context.startActivity(intent);
    }


    /**
     * When an instance is already showing, the two-step auth screen opens inside it instead of
     * starting a new activity.
     */
    public static void showTwoAuth(Context context, String uid,
                                   String phoneNumber, String username, String password) {
        XDViewActivity activity = (XDViewActivity) ActivityManager
                .getInstance().fetchActivity(XDViewActivity.class);
        if (activity != null) {
            activity.getXdView().showTwoAuth(uid, phoneNumber, username, password);
        } else {
            Intent intent = new Intent(context, XDViewActivity.class);
            intent.putExtra("action", SHOW_TWOAUTH);
            intent.putExtra("uid", uid);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            context.startActivity(intent);
        }
    }

    /**
     * Same reuse as showTwoAuth: a live instance shows the bind screen directly; otherwise
     * show_bind travels as an extra.
     */
    public static void showBind(Context context, boolean show) {
        XDViewActivity activity = (XDViewActivity) ActivityManager
                .getInstance().fetchActivity(XDViewActivity.class);
        if (activity != null) {
            activity.getXdView().showBind(show);
        } else {
            Intent intent = new Intent(context, XDViewActivity.class);
            intent.putExtra("action", SHOW_BIND);
            intent.putExtra("show_bind", show);
            context.startActivity(intent);
        }
    }

    public static void invokeTapLogin(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", INVOKE_TAP_LOGIN);
        context.startActivity(intent);
    }

    // 隐藏系统导航栏
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        // Only API 19 and above get the immersive flags; older versions keep the navigation bar.
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentApiVersion >= 19) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().setAttributes(params);
        }
    }

    /**
     * A negative code passes the error text straight to the listener. Otherwise the data is an
     * AccessToken whose fields are sent to bindTapTap with the app id, and the service reports the
     * result through the same listener. Either way the activity finishes once the callback fires.
     */
    private void handleBindTap(OnResultListener dataListener) {
        final TapTapAPIHelper.BindCallback callback = new TapTapAPIHelper.BindCallback() {
            @Override
            public void onResult(int code, Object data) {
                if (code < 0) {
                    if (dataListener != null) {
                        dataListener.onResult(code, data.toString());
                    }
                } else {
                    AccessToken token = (AccessToken) data;
                    XDLoginService service = new XDLoginService();
                    service.bindTapTap(dataListener, XDPlatform.getAppid(), token.mac_key,
                            token.kid, token.token_type, token.access_token, token.mac_algorithm);
                }
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
            }
        };
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        Handler h = new Handler();
        XDPlatform.isIn3rdActivity = true;
        // The Handler uses the looper of the thread running onCreate, so the login call runs there
        // about 500 ms after the progress bar is shown.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                TapTapAPIHelper.INSTANCE.login(ActivityManager.getInstance().currentActivity(), TapTapAPIHelper.INSTANCE.getBindCallback(callback));
            }
        }, 500);
    }

    /**
     * Same flow as handleBindTap, except that a successful token is returned to the listener as
     * JSON without a server call.
     */
    private void handleGetTapToken(OnResultListener dataListener) {
        final TapTapAPIHelper.BindCallback callback = new TapTapAPIHelper.BindCallback() {
            @Override
            public void onResult(int code, Object data) {
                if (code < 0) {
                    if (dataListener != null) {
                        dataListener.onResult(code, data.toString());
                    }
                } else {
                    AccessToken token = (AccessToken) data;
                    if (dataListener != null) {
                        dataListener.onResult(code, token.toJsonString());
                    }
                }
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
            }
        };
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        Handler h = new Handler();
        XDPlatform.isIn3rdActivity = true;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                TapTapAPIHelper.INSTANCE.login(ActivityManager.getInstance().currentActivity(), TapTapAPIHelper.INSTANCE.getBindCallback(callback));
            }
        }, 500);
    }

}
