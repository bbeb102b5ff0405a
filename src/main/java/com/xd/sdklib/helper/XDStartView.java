/*
 * An activity that shows the login-method chooser and starts the chosen login. onCreate registers
 * it with ActivityManager, reads the landscape flag, fixes the display metrics and sizes the
 * window, then calls showLogin. showLogin scales the layout and builds a LoginEntriesUtils.Config
 * from XDPlatform flags. It either jumps straight to openLoginView or binds up to five image
 * buttons tagged with an Entry; a click on one goes through XDClickProxy to processLogin, which
 * starts a native SDK login after 500 ms or opens a web OAuth page. Leaving through the close
 * button or Back reports result code 5, and onDestroy always forwards request code 10 to
 * XDPlatform.onActivityResultData.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class XDStartView extends BaseActivity {

    protected LayoutInflater mInflater;

    public static final String TAG = XDStartView.class.getSimpleName();
    /**
     * processLogin compares the configured WeChat app id with this value; on a match it uses
     * XDPlatform.loginWithWX instead of showWXLogin.
     */
    public static String generalWxAppId = "YOUR_WX_APP_ID";

    private Context mContext;
    /**
     * Static and shared by all instances; onCreate assigns it before setScreenSize and showLogin
     * read it.
     */
    protected static Boolean isLandscape = false;
    /**
     * Tap times of the last five hint-button clicks, read by onClickHintView; being static, the
     * history is shared by every instance.
     */
    private static long[] mHints = new long[5];

    protected LinearLayout layout_start;
    protected float scale;
    protected DisplayMetrics screenSize;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        mContext = this;

        // Must run before setScreenSize, which swaps width and height only when this flag is set.
        isLandscape = XDPlatform.getLandscape();
        DisplayMetrics dm = getDisplayMetrics(mContext);
        screenSize = setScreenSize(dm);
        // First window sizing uses the unscaled XDView window size in dp and a 0.3 dim; showLogin
        // later replaces both the size and the dim amount.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
        lp.width = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);
        lp.alpha = 1f;
        lp.dimAmount = 0.3f;

        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        showLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The default display fills a fresh DisplayMetrics, so each call returns its own object.
     */
    protected DisplayMetrics getDisplayMetrics(Context cx) {
        DisplayMetrics dm = new DisplayMetrics();


        WindowManager wm = getWindowManager();

        wm.getDefaultDisplay().getMetrics(dm);
        return dm;

    }

    /**
     * In landscape, portrait-reported metrics are swapped, e.g. 1080x1920 becomes 1920x1080; in
     * portrait they are returned unchanged. The passed object is modified and returned.
     */
    private DisplayMetrics setScreenSize(DisplayMetrics dm) {

        if (isLandscape) {
            if (dm.widthPixels < dm.heightPixels) {
                int temp = dm.widthPixels;
                dm.widthPixels = dm.heightPixels;
                dm.heightPixels = temp;
            }
        }
        return dm;
    }

    /**
     * Finishes by class through ActivityManager; any exception is printed and swallowed, so
     * callers go on.
     */
    public void close() {
        try {
            ActivityManager.getInstance().finishActivity(XDStartView.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Inflates the chooser, scales it to fit, binds the login entries, then wires the hint, close
     * and legal-info views.
     */
    protected void showLogin() {
        setContentView(Res.layout("xdsdk_login"));
        // Reset here and set true again once a native WeChat, QQ or TapTap login starts.
        XDPlatform.isIn3rdActivity = false;
        float scale = XDView.getTransformScale();

        LinearLayout msFrameLayout = (LinearLayout) findViewById(Res.id("root"));

        // The pivot moves only when the window overflows the screen. Example in landscape: window
        // height 800 px, screen 720 px gives rate 80, so pivot Y = 360 - 80 = 280 and pivot X =
        // half the window width.
        if (isLandscape) {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels) {
                float rate = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) - screenSize.heightPixels;
                msFrameLayout.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) / 2);
                msFrameLayout.setPivotY(screenSize.heightPixels / 2 - rate);
            }

        } else {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels) {
                float rate = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) - screenSize.widthPixels;
                msFrameLayout.setPivotX(screenSize.widthPixels / 2 - rate);
                msFrameLayout.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) / 2);
            }
        }

        msFrameLayout.setScaleX(scale);
        msFrameLayout.setScaleY(scale);

        // The window is sized from the dp size times scale, so it matches the scaled root; dim is
        // 0 here even though FLAG_DIM_BEHIND is still set.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels * scale);
        lp.width = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels * scale);
        lp.alpha = 1f;
        lp.dimAmount = 0.0f;

        getWindow().setAttributes(lp);


        // The hint button is matched by id; every other view acts only if its tag is an Entry,
        // which the binding loop sets.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == Res.id("hint_button")) {
                    onClickHintView();
                }else if (v.getTag()!=null&&v.getTag()instanceof Entry) {
                    Entry entry = (Entry)v.getTag();
                    processLogin(entry);
                }
            }
        };
        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        // Inverted: TapTap is hidden unless the platform reports it in use.
        config.hideTapTap = !XDPlatform.getInstance().isUseTapTap();
        config.hideWX = XDPlatform.getInstance().isHideWX();
        config.hideQQ = XDPlatform.getInstance().isHideQQ();
        config.hideApple = XDPlatform.getInstance().isHideApple();
        config.hideGuester = XDPlatform.getInstance().isHideGuester();
        config.loginEntriesSequence = XDPlatform.getInstance().getLoginEntries();
        // Apple is hidden whenever no client id is set, whatever the platform flag says.
        if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            config.hideApple = true;
        }
        // A TapTap game overrides every flag, leaving TapTap as the only entry.
        if (SpecialGameUtil.isTapTapGame()) {

            config.hideTapTap = false;
            config.hideWX = true;
            config.hideQQ = true;
            config.hideApple = true;
            config.hideGuester = true;

            //只有TapTap一个登录选项时 去掉最下面的「其他登录方式」
            LinearLayout bottomLayout = (LinearLayout) findViewById(Res.id("bottom_layout"));
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.GONE);
            }
        }

        Entry[] sequence = LoginEntriesUtils.resolveLoginEntriesSequence(config);
        View hintButton = findViewById(Res.id("hint_button"));
        int[] centerLoginButtonIds = new int[]{Res.id("login_entry_first"),Res.id("login_entry_second") ,
                Res.id("login_entry_third"), Res.id("login_entry_fourth"), Res.id("login_entry_fifth")};
        int centerLoginButtonId = Res.id("login_entry_center");
        int bottomLoginButtonId = Res.id("login_entry_bottom");

        // Entry buttons use the proxy around the listener, while the hint button is given the
        // listener directly.
        XDClickProxy xdClickProxy = new XDClickProxy(listener);

        // With a null sequence no entry button is bound, but the hint, close and legal views are
        // still wired below.
        if (sequence != null){
            // When the only entry is ZENLELIX, this screen is skipped. Its login view opens
            // directly, and this activity closes without an animation.
            if (sequence.length == 1 && sequence[0] == Entry.ZENLELIX) { //单独走心动登录 免去中间态
                XDPlatform.getInstance().openLoginView();
                close();
                overridePendingTransition(0, 0);
            } else {
                //依次设置并显示登录按钮（登录区域最多显示5个）
                for (int i = 0; i<Math.min(sequence.length, centerLoginButtonIds.length); ++i){
                    ImageButton imageButton = (ImageButton) findViewById(centerLoginButtonIds[i]);
                    // With exactly three entries, the third goes to the bottom slot instead of the
                    // third center slot.
                    if (sequence.length == 3 && i == 2){ //只有三个也是在下面展示
                        imageButton = (ImageButton) findViewById(Res.id(this, "login_entry_bottom"));
                    }
                    // A single entry (not ZENLELIX, which was handled above) is shown in the
                    // center slot.
                    if (sequence.length == 1) {
                        imageButton = (ImageButton) findViewById(Res.id(this, "login_entry_center"));
                    }
                    // Indices 0 and 1 use center artwork and later indices use bottom artwork; for
                    // Apple the bottom image is "login_apple". Under default, the image and tag
                    // stay as they are, yet the button is still shown.
                    switch (sequence[i]){
                        case WECHAT:
                            imageButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_wechat" : "xdsdk_login_bottom_wechat"));
                            imageButton.setTag(Entry.WECHAT);
                            break;
                        case QQ:
                            imageButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_qq" : "xdsdk_login_bottom_qq"));
                            imageButton.setTag(Entry.QQ);
                            break;
                        case ZENLELIX:
                            imageButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_zenlelix" : "xdsdk_login_bottom_zenlelix"));
                            imageButton.setTag(Entry.ZENLELIX);
                            break;
                        case TAPTAP:
                            imageButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_taptap" : "xdsdk_login_bottom_taptap"));
                            imageButton.setTag(Entry.TAPTAP);
                            break;
                        case GUEST:
                            imageButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_guest" : "xdsdk_login_bottom_guest"));
                            imageButton.setTag(Entry.GUEST);
                            break;
                        case APPLE:
                            imageButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_apple" : "login_apple"));
                            imageButton.setTag(Entry.APPLE);
                            break;
                        default:
                            break;
                    }
                    imageButton.setVisibility(View.VISIBLE);
                    imageButton.setOnClickListener(xdClickProxy);
                }
            }
        }

        hintButton.setOnClickListener(listener);

        setUpCloseButton();
        handleLegalAffairs();
    }

    /**
     * Each entry either starts a native login through its helper, opens a web login page, or hands
     * over to another platform screen.
     */
    private void processLogin(Entry entry) {
        switch (entry) {
            case QQ:
                // Native QQ login needs the QQ client installed, web login not forced and a
                // non-empty QQ app id; otherwise the web OAuth page opens.
                if (QQAPIHelper.isQQClientAvailable(mContext) && !XDPlatform.getInstance().isUseQQWeb() && !XDCore.getQqAppId().isEmpty()) {
                    showQQLogin();
                } else {
                    XDView.openWebView("https://www.sdk-vendor.example/oauth/sdk_qq_login", this);
                }
                break;
            case WECHAT:
                // Without WeChat installed, or with web login forced, the web page opens with the
                // SDK app id as client_id.
                if (WXAPIHelper.getWxApi().isWXAppInstalled() && !XDPlatform.getInstance().isUseWXWeb()) {
                    if (XDCore.getWXAppId().equals(XDStartView.generalWxAppId)) {
                        XDPlatform.getInstance().loginWithWX(this);
                    } else {
                        showWXLogin(XDStartView.this);
                    }
                } else {
                    XDView.openWebView("https://www.sdk-vendor.example/oauth/sdk_weixin_login?client_id=" +
                            XDCore.getInstance().getAppId(), this);
                }
                break;
            case TAPTAP:
                showTapTapLogin(this);
                break;
            // Closes this screen without an animation and then opens the platform login view.
            case ZENLELIX:
                close();
                overridePendingTransition(0, 0);
                XDPlatform.getInstance().openLoginView();
                break;
            case GUEST:
                XDPlatform.checkGuester();
                break;
            case APPLE:
                // Each query value is URL-encoded, so "code id_token" is sent as "code+id_token".
                // If encoding fails, the trace is printed and nothing opens.
                if (XDCore.getAppleClientId() != null && XDCore.getAppleClientId().length()> 0) {
                    try {
                        XDView.openWebView("https://appleid.apple.com/auth/authorize?client_id=" + URLEncoder.encode(XDCore.getAppleClientId(), "utf-8") +
                                "&redirect_uri=" + URLEncoder.encode("https://api.sdk-vendor.example/oauth/sdk_apple_callback", "utf-8") +
                                "&response_type=" +  URLEncoder.encode("code id_token", "utf-8") +
                                "&response_mode=form_post&scope=" + URLEncoder.encode("name email", "utf-8"),this);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    XDAlert.alert(this,"invalid appleId");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on every destruction, including after close(), so request code 10 with result 0 and
     * null data reaches XDPlatform each time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().finishActivity(XDStartView.class);
        XDPlatform.onActivityResultData(10, 0, null);
    }


    private void handleLegalAffairs() {
        View view = findViewById(Res.id("legal_info"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XDView.openWebView("https://www.sdk-vendor.example/privacy");
            }
        });
    }

    /**
     * The progress bar shows at once; the auth request is sent 500 ms later on the calling
     * thread's looper, and only then is isIn3rdActivity set.
     */
    public void showWXLogin(Context context) {

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "xdcompt";
        new Handler().postDelayed(new Runnable() {
            public void run() {
                WXAPIHelper.getWxApi().sendReq(req);
                XDPlatform.isIn3rdActivity = true;
            }
        }, 500);
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
    }

    /**
     * Unlike the WeChat path, isIn3rdActivity is set before the delayed TapTap login call.
     */
    public void showTapTapLogin(Context context) {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                TapTapAPIHelper.INSTANCE.login(XDStartView.this, TapTapAPIHelper.INSTANCE.getCallback());
            }
        }, 500);
    }

    /**
     * Results go to XDPlatform before the base class handles them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * mContext is this activity (set in onCreate), so the cast to Activity holds.
     */
    public void showQQLogin() {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                QQAPIHelper.getQqApi().login((Activity) XDStartView.this.mContext, "get_user_info", QQAPIHelper.getLoginListener(), true);
            }
        }, 500);
    }


    private static Handler handlerTimer = new Handler();
    /**
     * Dismisses the progress bar, printing and swallowing any exception.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                XDPlatform.dismissProgressBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A close click finishes the screen without an animation, then reports result code 5 with an
     * empty message.
     */
    protected void setUpCloseButton() {
        ImageButton closeButton = (ImageButton) findViewById(Res.id("close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == Res.id("close")) {
                    Integer resultCode = 5;
                    close();
                    overridePendingTransition(0, 0);
                    XDCore.getInstance().getRetInfo().onResult(resultCode, "");
                }
            }
        });
    }

    /**
     * Acts on five taps within 5000 ms: every tap shifts the history left and stores the current
     * uptime in the last slot. Example: taps at 0, 1000, 2000, 3000 and 4000 ms leave mHints[0] =
     * 0, and 4000 - 0 <= 5000 triggers.
     */
    public void onClickHintView() {
        // 每次点击时，数组向前移动一位
        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        // 为数组最后一位赋值
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
            // Clearing the history means the next trigger needs five new taps.
            mHints = new long[5];// 重新初始化数组
            Log.e(TAG, "version");
            TextView textView = (TextView)findViewById(Res.id("version"));
            // The version is shown only while the view is INVISIBLE; if it is VISIBLE or GONE, a
            // trigger sends diagnostics instead.
            if( textView.getVisibility()== View.INVISIBLE){
                textView.setText(XDPlatform.getSDKVersion());
                textView.setVisibility(View.VISIBLE);
            }else{
                Log.e(TAG, "sendUsageAndDiagnosticsInformation");
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
         }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume on every resume.
        XDPlatform.thirdAuthTimeout();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The base class handles Back first; then the same code 5 as the close button is reported.
        super.onBackPressed();
        Integer resultCode = 5;
        XDCore.getInstance().getRetInfo().onResult(resultCode, "");
    }

}
