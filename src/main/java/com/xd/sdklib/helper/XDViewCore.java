/*
 * Abstract dialog base for the SDK's account and payment screens. It builds a transparent dialog
 * whose inner frame is scaled and sized from fixed dp dimensions, then lets subclasses swap
 * content layouts into that frame, with optional slide animations. Static helpers open auto-login
 * URLs in the browser or in the XDWebView activity, show alerts on the current activity, and
 * measure the screen. Form helpers validate login, two-factor and registration fields before
 * handing them to XDLoginService. Button wiring reads and updates XDPlatform's binding and
 * callback flags, then reports result codes through XDCore's result callback.
 */
package com.xd.sdklib.helper;

import android.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.Stack;

import org.json.JSONObject;

public abstract class XDViewCore extends Dialog implements XDViewIF {
    /**
     * Context passed to the constructor, used for inflation, toasts and animation loading;
     * isContextChanged compares against it by reference.
     */
    public Context context_;
    protected LayoutInflater mInflater;
    /**
     * Works as a depth counter for PUSH transitions: setView pushes one placeholder per PUSH and
     * pops one per POP, so a POP animates only while an earlier PUSH is still unmatched; dismiss
     * empties it.
     */
    protected Stack<R.integer> animStack;
    /**
     * layoutall is the inflated root that is set as content and scrolled when the window
     * overflows; layout is its inner "dialoglayout" frame, which receives the scale and every
     * swapped-in view.
     */
    protected FrameLayout layout;
    protected FrameLayout layoutall;

    /**
     * Static, so all dialogs and the static getXDWindowSize share one value, and each constructor
     * overwrites it with its own flag.
     */
    protected static Boolean isLandscape = false;
    /**
     * Display metrics of the constructing context; when the platform is landscape, setScreenSize
     * puts width and height into landscape order.
     */
    protected DisplayMetrics screenSize;
    protected Activity containerActivity;

    protected float scale;

    /**
     * Portrait variant, equivalent to passing false as the landscape flag.
     */
    @SuppressLint("InflateParams")
    public XDViewCore(Context context) {
        super(context, Res.style("dialog"));
        goonInit(context, false);
    }

    @SuppressLint("InflateParams")
    public XDViewCore(Context context, Boolean isLandscape) {
        super(context, Res.style("dialog"));
        goonInit(context, isLandscape);
    }

    /**
     * Shared constructor body. The static landscape flag must be set before getXDWindowSize is
     * read, and the content view must be inflated and set before the scale and window size are
     * applied to it.
     */
    @SuppressLint("NewApi")
    private void goonInit(Context context, Boolean flag) {
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        animStack = new Stack<>();
        this.isLandscape = flag;
        screenSize = setScreenSize(getDisplayMetrics(context));
        Log.v("log", "screenSize = " + screenSize.toString());
        this.context_ = context;
        mInflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutall = (FrameLayout) mInflater.inflate(Res.layout("dialoglayout"), null);
        layout = (FrameLayout) layoutall.findViewById(Res.id("dialoglayout"));
        this.setContentView(layoutall);
        float scale;
        // getTransformScale reads XDPlatform._context; when that is null, getDisplayMetrics throws
        // NullPointerException and the frame falls back to a 0.67 scale.
        try {
            scale = getTransformScale();
        } catch (NullPointerException e) {
            e.printStackTrace();
            scale = (float) 0.67;
        }
        layout.setScaleX(scale);
        layout.setScaleY(scale);
        // Window size is the fixed dp size converted by DensityUtil.dp2px and then multiplied by
        // the scale; for example, a landscape dialog on a tablet gets dp2px(260) * 1.3 as height
        // and dp2px(360) * 1.3 as width, while a phone keeps a factor of 1.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = (int) (DensityUtil.dp2px(context_, getXDWindowSize().heightPixels) * scale);
        params.width = (int) (DensityUtil.dp2px(context_, getXDWindowSize().widthPixels) * scale);
        params.dimAmount = (float) 0.3;
        getWindow().setAttributes(params);
        // If the scaled dialog would be taller (landscape) or wider (portrait) than the screen,
        // the root is scrolled by half the overflow so the cropped content stays centred; only the
        // axis named by the landscape flag is checked.
        if (isLandscape) {
            if (DensityUtil.dp2px(context_, getXDWindowSize().heightPixels) * scale > screenSize.heightPixels) {
                float top = (DensityUtil.dp2px(context_, getXDWindowSize().heightPixels * scale) - screenSize.heightPixels) / 2.0F;
                layoutall.scrollTo(0, (int) top);
            }
        } else {
            if (DensityUtil.dp2px(context_, getXDWindowSize().widthPixels * scale) > screenSize.widthPixels) {
                float right = (DensityUtil.dp2px(context_, getXDWindowSize().widthPixels * scale) - screenSize.widthPixels) / 2.0F;
                layoutall.scrollTo((int) right, 0);
            }
        }
    }

    public void setContainerActivity(Activity activity) {
        this.containerActivity = activity;
    }

    /**
     * Returns 1.3 on devices that isPad classifies as tablets and 1 otherwise; XDPlatform._context
     * must be an Activity, because getDisplayMetrics casts it.
     */
    public static float getTransformScale() {
        DisplayMetrics displayMetrics = getDisplayMetrics(XDPlatform._context);
        return (isPad(displayMetrics)) ? 1.3f : 1f;
    }

    /**
     * Fixed dialog size in dp, as goonInit converts both fields with dp2px: 360 x 260 in
     * landscape, 290 x 330 otherwise. A new object is built on each call, so callers may change it
     * freely.
     */
    public static DisplayMetrics getXDWindowSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (isLandscape) {
            displayMetrics.widthPixels = 360;
            displayMetrics.heightPixels = 260;
        } else {
            displayMetrics.widthPixels = 290;
            displayMetrics.heightPixels = 330;
        }
        return displayMetrics;
    }

    /**
     * Live metrics of XDPlatform._context, normalised to landscape order when the platform is
     * landscape.
     */
    public static DisplayMetrics getScreenSize() {
        DisplayMetrics displayMetrics = getDisplayMetrics(XDPlatform._context);
        return setScreenSize(displayMetrics);
    }

    /**
     * Divides the diagonal in pixels by the density to get inches, and anything over 7 counts as a
     * tablet. For example, 1920 x 1200 at 240 dpi gives about 2264 / 240 = 9.4 (tablet), while
     * 1080 x 1920 at 480 dpi gives about 2203 / 480 = 4.6 (phone).
     */
    public static boolean isPad(DisplayMetrics dm) {
        double x = Math.pow(dm.widthPixels, 2);
        double y = Math.pow(dm.heightPixels, 2);
        double diagonal = Math.sqrt(x + y);
        double hdpi = diagonal / dm.densityDpi;
        return hdpi > 7.0d;
    }

    /**
     * Swaps the layout in without animation, then shows the dialog only if it is not already
     * visible.
     */
    public void show(int layoutID) {
        setView(layoutID);
        show();
    }

    @Override
    public void show() {
        // Guarding on isShowing turns repeated show calls into no-ops instead of re-showing the
        // window.
        if(!isShowing()) {
            super.show();
        }
    }

    /**
     * Wraps the URL with the auto-login redirect and hands it to whichever app handles
     * ACTION_VIEW, started from XDPlatform._context.
     */
    protected static void openBroser(String url) {
        String auth = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Log.d("open Browser", auth);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(auth));
        XDPlatform._context.startActivity(intent);
    }

    /**
     * The overloads fill in XDPlatform._context or a null callback and all funnel into the private
     * openWebView below.
     */
    protected static void openWebView(String url) {
        openWebView(url, XDPlatform._context);
    }

    protected static void openWebView(String url, Callback callback) {
        XDViewCore.openWebView(XDPlatform._context, url, callback);
    }

    protected static void openWebView(String url, Context context) {
        XDViewCore.openWebView(context, url, null);
    }

    /**
     * Puts the auto-login URL into the XDWebView intent under "url". A non-null callback is
     * registered with Callbacks, and the value returned travels under "callback". The intent's
     * component is built from XDPlatform._context, while the given context starts it.
     */
    private static void openWebView(Context context, String url, Callback callback) {
        String auth = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Log.e("open webview", auth);
        Intent web_intent = new Intent(XDPlatform._context, XDWebView.class);
        web_intent.putExtra("url", auth);
        if(callback != null) {
            web_intent.putExtra("callback", Callbacks.register(callback));
        }
        context.startActivity(web_intent);
    }

    /**
     * Same launch as the callback-free openWebView, plus a true "userFeedback" extra for
     * XDWebView.
     */
    protected static void openService(String url) {
        String auth = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Intent web_intent = new Intent(XDPlatform._context, XDWebView.class);
        web_intent.putExtra("url", auth);
        web_intent.putExtra("userFeedback", true);
        XDPlatform._context.startActivity(web_intent);
    }

    /**
     * Launches XDWebView with only the auto-login URL, from XDPlatform._context.
     */
    public static void openReport(String url) {
        String auth = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Intent web_intent = new Intent(XDPlatform._context, XDWebView.class);
        web_intent.putExtra("url", auth);
        XDPlatform._context.startActivity(web_intent);
    }

    /**
     * Compares by reference, so an equal but distinct Context still counts as changed.
     */
    public boolean isContextChanged(Context context) {
        return context_ != context;
    }

    /**
     * Each setView variant clears the frame first, so the frame holds at most the one view added
     * here.
     */
    protected void setView(View view) {
        layout.removeAllViews();
        layout.addView(view);
    }

    protected void setView(int layoutID) {
        layout.removeAllViews();
        // Inflating with a null parent means the layout root's own layout params are not resolved
        // against the frame.
        layout.addView(mInflater.inflate(layoutID, null));
    }

    /**
     * PUSH slides in from the right and records one level. POP slides in from the left only when a
     * level is recorded; an unmatched POP, or any other value, sets a null animation, so the swap
     * appears instantly.
     */
    protected void setView(int layoutID, AnimationEnum animation) {
        layout.removeAllViews();
        layout.addView(mInflater.inflate(layoutID, null));
        Animation anim = null;
        if (animation == AnimationEnum.PUSH) {
            animStack.push(new R.integer());
            anim = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_right_slide"));
        } else if (animation == AnimationEnum.POP) {
            if (!animStack.isEmpty()) {
                animStack.pop();
                anim = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_left_slide"));
            }
        }
        layout.setAnimation(anim);
    }

    /**
     * The cast makes the context an Activity precondition: any other type throws
     * ClassCastException, and null throws NullPointerException on the call. Metrics come from the
     * window's default display.
     */
    protected static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Shows the "back" button and routes it to a POP transition: back to the bind screen (with
     * true as the second argument) when opened from binding, otherwise back to the login screen.
     */
    protected void setUpBackButton(final Boolean isFromBindView) {
        ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFromBindView) {
                    showBind(AnimationEnum.POP, true);
                } else {
                    showLogin(AnimationEnum.POP);
                }
            }
        });
    }

    /**
     * Back from the payment page closes the dialog, shows a cancellation toast and reports result
     * code 19 with an empty message.
     */
    protected void setUpAlipayBackButton(){
        ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                Toast.makeText(context_, "支付取消", Toast.LENGTH_SHORT).show();
                XDCore.getInstance().getRetInfo().onResult(19,"");
            }
        });
    }

    /**
     * The close button's tag picks the result code while XDPlatform's flags are updated; the
     * dialog is dismissed and XDViewActivity finished before the code is reported, and an
     * unrecognised tag reports nothing.
     */
    protected void setUpCloseButton() {
        ((ImageButton) findViewById(Res.id("close"))).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == Res.id("close")) {
                    Integer code = null;
                    // For UserCenter, the first close after isNeedCallback was cleared reports 2
                    // and sets the flag again; later closes report 10.
                    if (v.getTag().equals("UserCenter")) {
                        if (!XDPlatform.isNeedCallback) {
                            code = 2;
                            XDPlatform.isNeedCallback = true;
                        } else {
                            code = 10;
                        }
                    } else if (v.getTag().equals("Login")) {
                        // For Login while binding, binding mode is left, then the code is 2 (and
                        // isNeedCallback is set again) if that flag was clear, else 27 when
                        // isNeedBindCallback is set, or 10 otherwise. Login outside binding
                        // reports 5.
                        if (XDPlatform.isBinding) {
                            XDPlatform.isBinding = false;
                            if (!XDPlatform.isNeedCallback) {
                                code = 2;
                                XDPlatform.isNeedCallback = true;
                            } else {
                                if (XDPlatform.isNeedBindCallback) {
                                    code = 27;
                                } else {
                                    code = 10;
                                }
                            }
                        } else {
                            code = 5;
                        }
                        // Cleared after every Login close, whichever code was chosen.
                        XDPlatform.isNeedBindCallback = false;
                    } else if ("Register".equals(v.getTag())){
                        // For Register, the code starts at 5 outside binding, but a clear
                        // isNeedCallback overrides it with 2. For example, binding with
                        // isNeedCallback already true leaves the code null, so nothing is
                        // reported.
                        if (XDPlatform.isBinding) {
                            XDPlatform.isBinding = false;
                        } else {
                            code = 5;
                        }
                        if (!XDPlatform.isNeedCallback) {
                            code = 2;
                            XDPlatform.isNeedCallback = true;
                        }
                    }
                    dismiss();
                    finishContainerActivity();
                    if (code != null) {
                        XDCore.getInstance().getRetInfo().onResult(code,"");
                    }
                }
            }
        });
    }

    /**
     * Finishes the hosting XDViewActivity through the SDK's ActivityManager, not through
     * containerActivity.
     */
    protected void finishContainerActivity() {
        ActivityManager.getInstance().finishActivity(XDViewActivity.class);
    }

    /**
     * An empty field only takes focus, with no alert; credentials reach XDLoginService only when
     * both fields are non-empty.
     */
    protected void submitLogin(EditText userNameEditText, EditText passwordEditText) {
        if (userNameEditText.getText().toString().length() <= 0) {
            Log.d("login", "用户名空");
            userNameEditText.requestFocus();
        } else if (passwordEditText.getText().toString().length() <= 0) {
            Log.d("login", "密码空");
            passwordEditText.requestFocus();
        } else {
            Log.d("login", "开始登录");
            XDLoginService.loginWithUsername(userNameEditText.getText().toString(), passwordEditText.getText().toString());
        }
    }

    /**
     * An empty code shows an alert and sends nothing. The handler keeps state across callbacks:
     * onSuccess sets keep when the error text contains 验证码 and needCaptcha is false, and onFinish
     * then blanks the field so the code must be retyped.
     */
    protected void submitTwoAuth(final TextView codeText) {
        CharSequence code = codeText.getText();
        if (TextUtils.isEmpty(code)) {
            XDView.alert("请输入验证码");
            return;
        }
        XDLoginService.loginWithCode(code.toString(), new JsonHttpResponseHandler() {

            private boolean keep;
            @Override
            public void onSuccess(JSONObject json) {
                if (json.has("error") && !json.optBoolean("needCaptcha")) {
                    String error = json.optString("error");
                    keep = error != null && error.contains("验证码");
                }
            }

            @Override
            public void onFail(int statusCode, String errorResponse) {
                // Both failure paths hide the platform progress bar and show the same
                // network-error toast.
                XDPlatform.dismissProgressBar();
                Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(int statusCode, JSONObject error) {
                XDPlatform.dismissProgressBar();
                Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFinish() {
                if (keep && codeText != null) {
                    codeText.setText(null);
                }
            }
        });
    }

    /**
     * Checks run in this order and stop at the first failure, each one alerting and focusing its
     * field: username, password present, password at least 6 characters, phone, SMS code. In this
     * form, the third field is sent as the nickname rather than compared with the password.
     */
    protected void submitRegister(EditText userNameEditText, EditText passwordEditText, EditText confirmEditText,
                                  EditText phoneEditText, EditText smscodeEditText) {
        if (userNameEditText.getText().length() <= 0) {
            Log.d("register", "用户名空");
            XDView.alert("用户名不能为空");
            userNameEditText.requestFocus();
        } else if (passwordEditText.getText().length() <= 0) {
            Log.d("register", "密码空");
            XDView.alert("密码不能为空");
            passwordEditText.requestFocus();
        } else if(passwordEditText.getText().length() < 6) {
            Log.d("register", "至少6位");
            XDView.alert("密码至少6位");
            passwordEditText.requestFocus();
        } else if(phoneEditText.getText().length() <= 0) {
            Log.d("register", "电话号码空");
            XDView.alert("请输入手机号码");
            phoneEditText.requestFocus();
        } else if(smscodeEditText.getText().length() <= 0) {
            XDView.alert("请输入短信验证码");
            smscodeEditText.requestFocus();
        } else {
            Log.d("register", "开始注册");
            String secret = confirmEditText.getText().toString();
            String nickname = "";
            // An empty field falls back to the hint text
            if (secret.length() <= 0) {
                nickname = confirmEditText.getHint().toString();
            } else {
                nickname = confirmEditText.getText().toString();
            }
            XDLoginService.register(userNameEditText.getText().toString(), passwordEditText.getText().toString(), nickname, phoneEditText.getText().toString(), smscodeEditText.getText().toString());
        }
    }

    /**
     * The third field here is a confirmation. All three fields must be non-empty before the
     * 6-character minimum and the exact match are checked, so an empty confirmation is reported
     * before a short password.
     */
    protected void submitRegister(EditText userNameEditText, EditText passwordEditText, EditText confirmEditText) {
        if (userNameEditText.getText().toString().length() <= 0) {
            Log.d("register", "用户名空");
            XDView.alert("用户名不能为空");
            userNameEditText.requestFocus();
        } else if (passwordEditText.getText().toString().length() <= 0) {
            Log.d("register", "密码空");
            XDView.alert("密码不能为空");
            passwordEditText.requestFocus();
        } else if (confirmEditText.getText().toString().length() <= 0) {
            Log.d("register", "确认密码空");
            XDView.alert("确认密码不能为空");
            confirmEditText.requestFocus();
        } else if(passwordEditText.getText().toString().length() < 6) {
            Log.d("register", "至少6位");
            XDView.alert("密码至少6位");
            passwordEditText.requestFocus();
        } else if (!confirmEditText.getText().toString().contentEquals(passwordEditText.getText().toString())) {
            Log.d("register", "确认密码不相同");
            XDView.alert("确认密码不相同");
            confirmEditText.requestFocus();
        } else {
            Log.d("register", "开始注册");
            XDLoginService.register(userNameEditText.getText().toString(), passwordEditText.getText().toString(), confirmEditText.getText().toString());
        }
    }

    /**
     * Static shutdown that closes XDPlatform's root dialog and finishes XDViewActivity, without
     * needing an instance.
     */
    public static void close() {
        XDPlatform.getInstance().closeRootDialog();
        ActivityManager.getInstance().finishActivity(XDViewActivity.class);
    }

    /**
     * Emptying the stack means a new PUSH/POP sequence starts at zero depth, so a POP after
     * reopening does not animate against a level left from before.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (animStack != null) {
            animStack.clear();
        }
    }

    /**
     * Overloads without a Context show the alert on ActivityManager's current activity. Every
     * overload casts tips to String, so a non-String CharSequence such as a Spannable throws
     * ClassCastException.
     */
    public static void alert(CharSequence tips) {
        alert(tips, null);
    }

    public static void alert(Context context, CharSequence tips) {
        alert(context, tips, null);
    }

    public static void alert(Context context, CharSequence tips, View.OnClickListener listener) {
        XDAlert.alert(context, (String) tips, "确定", listener);
    }

    public static void alert(CharSequence tips, View.OnClickListener listener) {
        XDAlert.alert(ActivityManager.getInstance().currentActivity(), (String) tips, "确定", listener);
    }

    public static void alert(CharSequence tips, boolean flag, View.OnClickListener listener) {
        XDAlert.alert(ActivityManager.getInstance().currentActivity(), (String) tips, "确定", listener, flag);
    }

    public static void alert(CharSequence tips, CharSequence positiveStr, View.OnClickListener positiveListener, View.OnClickListener negativeListener, String negativeStr, String cancelStr) {
        XDViewCore.alert(ActivityManager.getInstance().currentActivity(), tips, positiveStr, positiveListener, negativeListener, negativeStr, cancelStr);
    }

    /**
     * Two-button variant: negativeStr and cancelStr are passed to XDAlert as the button labels,
     * together with both listeners and false as the final argument.
     */
    public static void alert(Context context, CharSequence tips, CharSequence positiveStr, View.OnClickListener positiveListener, View.OnClickListener negativeListener, String negativeStr, String cancelStr) {
        XDAlert.alert(context, (String) tips, negativeStr, cancelStr, positiveListener, negativeListener, false);
    }

    /**
     * On ACTION_DOWN outside the focused EditText, the keyboard is hidden. The touch is consumed
     * only if the keyboard was actually hidden, so the tap that dismisses it does not also reach
     * the view beneath; otherwise dispatch proceeds normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (XDView.isShouldHideInput(v, ev)) {
                if (XDView.hideInputMethod(context_, v)) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True only when the focused view is an EditText and the touch lies outside its window bounds.
     * The inequalities are strict, so a touch exactly on an edge counts as outside; for any other
     * view, or null, the result is false.
     */
    public static boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * Returns whether the keyboard was actually hidden, and false when the input method service is
     * unavailable.
     */
    public static Boolean hideInputMethod(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Configures the "web" WebView in the current content and loads url into it; when
     * XDCore.isEmulatorPay is true, the user agent is replaced first.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setUpWebView(String url) {
        final ProgressBar progressbar = (ProgressBar) findViewById(Res.id("webview_progressbar"));
        WebView wv = (WebView) findViewById(Res.id("web"));
        WebSettings settings = wv.getSettings();
        Log.e("AliQRPay", url);
        if(XDCore.isEmulatorPay()){
            settings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
        }
        wv.setWebViewClient(new WebViewClient() {

            // Per-client flag that is set once navigation reaches an alipay.com subdomain; only
            // after that does a vendor.example subdomain count as payment completion.
            private boolean isPaidflag=false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Web", "Processing webview url click..." + url);
                if(isHostUnder(url, "alipay.com")){
                    isPaidflag=true;
                }
                if(url.contains("/m/oauth_callback")) {
                    XDPlatform.getInstance().checkUser();
                } else {
                    if(isPaidflag && isHostUnder(url, "vendor.example")) {
                        isPaidflag = false;
                        dismiss();
                        Toast.makeText(context_, "支付成功", Toast.LENGTH_SHORT).show();
                        XDCore.getInstance().getRetInfo().onResult(17,"");
                    } else {
                        view.loadUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Log.d("Web", "doUpdateVisitedHistory: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page, an http(s) alipay.com subdomain page is scrolled so the element
                // with id "content" sits at the top. URLs containing oauth/weixin_callback trigger
                // checkUser here, on load finish, rather than in shouldOverrideUrlLoading.
                view.setInitialScale(57);
                if(url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
                    view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
                }
                Log.d("Web", "Finished loading URL: " + url);
                if (url.contains("oauth/weixin_callback")) {
                    XDPlatform.getInstance().checkUser();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("Web", "Error: " + description);
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar at 100 and otherwise re-shows it if hidden, so a new page load
                // after completion brings the bar back.
                if (progressbar != null) {
                    if(newProgress==100){
                        progressbar.setVisibility(View.GONE);
                    }else{
                        if (progressbar.getVisibility() == View.GONE) {
                            progressbar.setVisibility(View.VISIBLE);
                        }
                        progressbar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // setAcceptThirdPartyCookies exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        }
        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.loadUrl(url);
    }

    private static boolean isHostUnder(String url, String domain) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("http".equals(scheme) || "https".equals(scheme))
                && host != null && host.endsWith("." + domain);
    }

    /**
     * Plain alerts on context_; paySuccess and payFail only dismiss on confirm and report no
     * result code.
     */
    public void paySuccess(){
        AlertDialog.Builder builder =   new AlertDialog.Builder(context_);
        builder.setMessage( "充值成功！");
        builder.setTitle("恭喜您");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void payFail(){
        AlertDialog.Builder builder =   new AlertDialog.Builder(context_);
        builder.setMessage( "充值失败，请重试");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Appends the QR code string to the auto-login order URL, swaps in the "web" layout with the
     * payment back button, then passes the combined string to openWebView, which applies
     * getAutoLoginUrlWithRedirect to it and starts XDWebView.
     */
    public void gotoAlipayQRcode(String qrcodestr){
        String alipayurl= XDLoginService.getAutoLoginUrlWithRedirect("https://www.vendor.example/orders/pay/");
        Log.d("AliQR CODE", alipayurl);
        setView(Res.layout("web"));
        setUpAlipayBackButton();
        openWebView(alipayurl + qrcodestr);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 10 dp at density
     * 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public static int dip2px(Integer dpValue) {
        float scale = XDPlatform._context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Mutates and returns the same object, swapping the sides when the platform is landscape but
     * the metrics are portrait; for example, 1080 x 1920 becomes 1920 x 1080, and metrics already
     * in landscape order are left as they are.
     */
    private static DisplayMetrics setScreenSize(DisplayMetrics dm){
        if (XDPlatform.getLandscape() && dm.widthPixels < dm.heightPixels) {
            int tem = dm.widthPixels;
            dm.widthPixels = dm.heightPixels;
            dm.heightPixels = tem;
        }
        return dm;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(11)
    public void hideNavigationBar() {
        // The immersive sticky flags exist only from API 19, so older versions keep the navigation
        // bar.
        if (Build.VERSION.SDK_INT >= 19) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored while the dialog is shown
    }
}
