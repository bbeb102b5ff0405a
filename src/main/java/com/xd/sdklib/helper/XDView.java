/*
 * Builds each account screen of the SDK on top of XDViewCore: login, two-step code entry, account
 * binding, registration and the user center, plus launchers for third-party and web-based sign-in.
 * Each show method follows the same order: swap in a layout with setView, look up its widgets,
 * hide entries according to XDPlatform and XDCore settings, attach listeners, then call
 * setUpCloseButton and show. Screens move between one another by calling each other's show methods
 * from these listeners, so one XDView instance keeps replacing its own content. State shared
 * across screens lives in static XDPlatform flags (isBinding, isIn3rdActivity, isNeedCallback) and
 * in the static mHints tap history. Native third-party logins show a blocking progress bar, set
 * isIn3rdActivity and post the SDK call 500 ms later through a Handler.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tds.common.widgets.image.ImageTarget;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import static com.xd.sdk.ui.Res.drawable;
import static com.xd.sdk.ui.Res.id;
import static com.xd.sdk.ui.Res.layout;

/**
 * The layout swapping, widget lookup, alerts, web views and window showing used below are
 * inherited from XDViewCore; this subclass only decides which layout to load and how its widgets
 * react.
 */
public class XDView extends XDViewCore {
    public static final String TAG = "XDView";

    /**
     * Sliding window of the last five tap times (uptime milliseconds) used by onClickHintView. It
     * is static, so taps on the hint view of any XDView instance, on any screen, count toward the
     * same five-tap sequence.
     */
    private static long[] mHints = new long[5];

    public XDView(Context context) {
        super(context);
    }

    public XDView(Context context, Boolean dialogType) {
        super(context, dialogType);
    }

    /**
     * Shows the second-step verification screen for a login that needs a code. uid is handed to
     * VerificationHelper to request codes, phone is only displayed, and username and password are
     * kept so that the back button can rebuild the login form with the same text.
     */
    public void showTwoAuth(final String uid, final String phone, final String username, final String password) {
        // Two layouts serve this screen; whichever one loads must supply the phone_number, code,
        // action, submit, back and close ids looked up below, or the casts and listener calls that
        // follow throw.
        if (SpecialGameUtil.isTapTapGame()) {
            setView(layout("dialog_auth_confirm"));
        } else {
            setView(layout("xdsdk__twoauth"));
        }

        TextView phoneNumber = (TextView) findViewById(id("phone_number"));
        final EditText code = (EditText) findViewById(id("code"));
        final TextView action = (TextView) findViewById(id("action"));
        Button submit = (Button) findViewById(id("submit"));

        // Wires the action view to request a verification code for this uid. The helper is kept
        // alive by the listeners it sets, not by a field.
        new VerificationHelper(action, uid);

		/* Setup two auth dialog */
        phoneNumber.setText(phone);

        // Any editor action on the code field submits, whatever action id or key event arrives,
        // and returning true marks the event as consumed.
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                submitTwoAuth(code);
                return true;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTwoAuth(code);
            }
        });

        // Back rebuilds the login form with the POP animation and refills the username and
        // password captured when this screen was opened.
        findViewById(id("back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogin(AnimationEnum.POP, username, password);
            }
        });

        // The close button gets its "Login" tag before setUpCloseButton runs, so the tag is in
        // place when the close handling is set up.
        findViewById(id("close")).setTag("Login");
        setUpCloseButton();

        // An exception thrown while showing this screen is only logged, so the caller gets no
        // signal that the two-step screen never appeared.
        try {
            show();
        } catch (Exception e) {
            Log.e(TAG, "Popup two auth error");
        }
    }

    /**
     * The no-argument form slides the login form in with PUSH and leaves both fields empty.
     */
    @Override
    public void showLogin() {
        showLogin(AnimationEnum.PUSH);
    }

    @Override
    public void showLogin(AnimationEnum animationEnum) {
        showLogin(animationEnum, null, null);
    }

    /**
     * Builds the account and password login form. username_ and password_ may be null;
     * TextView.setText treats null as empty text, so the fields then start blank.
     */
    public void showLogin(AnimationEnum animationEnum, String username_, String password_) {
        setView(layout("login"), animationEnum);
        Button forget_password = (Button) findViewById(id("forget_password"));

        Button switchToRegister = (Button) findViewById(id("switchToRegister"));
        ImageButton back = (ImageButton) findViewById(id("back"));
        back.setVisibility(View.VISIBLE);
        Button loginButton = (Button) findViewById(id("loginButton"));
        ImageView xd_logo = (ImageView) findViewById(id("xd_logo"));
        ImageButton qq_bt = (ImageButton) findViewById(id("qqLogin"));
        ImageButton vc_bt = (ImageButton) findViewById(id("verycdLogin"));
        ImageButton vc_bt_bottom = (ImageButton) findViewById(id("verycd"));
        ImageButton apple_bt = (ImageButton) findViewById(id("appleLogin"));
        ImageButton wx_bt = (ImageButton) findViewById(id("weixinLogin"));
        ImageButton youke = (ImageButton) findViewById(id("youke"));
        final EditText username = (EditText) findViewById(id("username"));
        final EditText password = (EditText) findViewById(id("password"));
        final CheckBox legal_check = (CheckBox) findViewById(id("legal_check"));
        username.setText(username_);
        password.setText(password_);

        LinearLayout legal_ll = (LinearLayout) findViewById(id("legal_ll"));
        LinearLayout guest_login_ll = (LinearLayout) findViewById(id("guest_loging_ll"));
        LinearLayout other_login_type_ll = (LinearLayout) findViewById(id("other_login_type_ll"));
        View hint_view_bt = findViewById(id("hint_button"));

        // The VC entry appears in two places, the row button and a bottom button, and both follow
        // the same isHideVC flag.
        if (!XDPlatform.getInstance().isHideVC()) {
            vc_bt_bottom.setVisibility(View.VISIBLE);
            vc_bt.setVisibility(View.VISIBLE);
        } else {
            vc_bt_bottom.setVisibility(View.GONE);
            vc_bt.setVisibility(View.GONE);
        }

        // WeChat login is hidden when the platform flag asks for it or when no WeChat app id is
        // configured (an empty string).
        if (XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")) {
            wx_bt.setVisibility(View.GONE);
        }

        if (XDPlatform.getInstance().isHideQQ()) {
            qq_bt.setVisibility(View.GONE);
        }
        // Apple sign-in needs a client id, so a null or empty id hides the button even when
        // isHideApple is false.
        if (XDPlatform.getInstance().isHideApple() || XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            apple_bt.setVisibility(View.GONE);
        }
        // When WeChat, QQ and Apple are all hidden, the whole other-login row and the youke button
        // go away. VC is not part of this test, so the row is removed even when a VC button inside
        // it would otherwise stay visible.
        if ((XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals(""))
                && XDPlatform.getInstance().isHideQQ()
                && XDPlatform.getInstance().isHideApple()) {
            // The back button is made invisible rather than removed only when the guest option is
            // also hidden, keeping its space in the layout.
            if (XDPlatform.getInstance().isHideGuester()) {
                back.setVisibility(View.INVISIBLE);
            }
            other_login_type_ll.setVisibility(View.GONE);
            youke.setVisibility(View.GONE);
            // In landscape the login table gets 28-pixel side margins (setMargins takes raw
            // pixels, not dp); in portrait the logo is shown instead.
            if (XDPlatform.getLandscape()) {
                LinearLayout login_table_ll = (LinearLayout) findViewById(id("login_table_ll"));
                LinearLayout.LayoutParams login_zone_params = (LinearLayout.LayoutParams) login_table_ll.getLayoutParams();
                login_zone_params.setMargins(28, 0, 28, 0);
            } else {
                xd_logo.setVisibility(View.VISIBLE);
            }
        }
        // The legal row and the guest login row are hidden on this screen whatever the flags above
        // decided.
        legal_ll.setVisibility(View.GONE);
        guest_login_ll.setVisibility(View.GONE);

        // Listen for the button click
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button routed through this listener, including back and the hint view,
                // does nothing but raise an alert until legal_check is ticked.
                if (!legal_check.isChecked()) {
                    alert(v.getContext(), "进入游戏前，请先阅读并同意《示例用户隐私权声明》。", "操作提示", null, null, "返回", null);
                    return;
                }

                // Dispatch goes by view id compared against resource ids resolved at click time; a
                // view wired to this listener whose id matches no branch is ignored.
                int id = v.getId();
                if (id == id("switchToRegister")) {
                    showRegister(false);
                } else if (id == id("forget_password")) {
                    openWebView("https://www.game-portal.example/security/forget_pass/");
                } else if (id == id("loginButton")) {
                    submitLogin(username, password);
                } else if (id == id("qqLogin")) {
                    // When XDCore reports the emulator payment mode, QQ and WeChat sign-in are
                    // delegated to XDPlatform flows (openLoginViewAndQQ and openWechatQRCode)
                    // instead of the in-app launchers below.
                    if (XDCore.isEmulatorPay()) {
                        XDPlatform.getInstance().openLoginViewAndQQ();
                    } else {
                        showQQLogin(false);
                    }
                } else if (id == id("appleLogin")) {
                    showAppleLogin();
                } else if (id == id("verycdLogin") || id == id("verycd")) {
                    showVCLogin(false);
                } else if (id == id("weixinLogin")) {
                    if (XDCore.isEmulatorPay()) {
                        XDPlatform.getInstance().openWechatQRCode();
                    } else {
                        showWXLogin(context_);
                    }
                } else if (id == id("back")) {
                    // Back closes this view first, then asks XDPlatform to open its login entry
                    // with the saved listener, then finishes the container activity.
                    dismiss();
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                    finishContainerActivity();
                } else if (id == id("youke")) {
                    checkGuester();
                } else if (id == id("hint_button")) {
                    onClickHintView();
                }
            }
        };
        // Submits the login from either field. keyEvent is null for IME actions such as Done; the
        // listener returns true (consumed) for those and for other key codes, and false for a
        // hardware Enter key event, though it submits in both cases.
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    submitLogin(username, password);
                    return true;
                } else {
                    submitLogin(username, password);
                    return false;
                }
            }
        };
        // The privacy link opens its web page directly and is not gated by legal_check, so it can
        // be read before ticking the box.
        findViewById(id("legal_info")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://www.game-portal.example/privacy");
            }
        });
        username.setOnEditorActionListener(editorListener);
        password.setOnEditorActionListener(editorListener);
        // The youke and hint_button views also go through l, so they too require legal_check
        // before acting.
        switchToRegister.setOnClickListener(l);
        loginButton.setOnClickListener(l);
        qq_bt.setOnClickListener(l);
        apple_bt.setOnClickListener(l);
        vc_bt.setOnClickListener(l);
        vc_bt_bottom.setOnClickListener(l);
        wx_bt.setOnClickListener(l);
        back.setOnClickListener(l);
        forget_password.setOnClickListener(l);
        youke.setOnClickListener(l);
        hint_view_bt.setOnClickListener(l);
        // Close handling is set up after all other listeners and just before show, the same order
        // every screen in this class uses.
        setUpCloseButton();
        show();
    }

    @Override
    public void showBind(boolean hasBackButton) {
        // Chooses the entry-based bind screen when XDPlatform reports isUseTapTap, otherwise the
        // classic form that reuses the login layout.
        if (XDPlatform.getInstance().isUseTapTap()) {
            showBindWithTapTap(AnimationEnum.PUSH, hasBackButton);
        } else {
            showBind(AnimationEnum.PUSH, hasBackButton);
        }
    }

    @Override
    public void showBind(AnimationEnum animationEnum, boolean hasBackButton) {
        // isBinding is raised before the screen is built and stays true until the back button
        // below clears it, so it also stays set if the screen is left some other way.
        XDPlatform.isBinding = true;
        setView(layout("login"), animationEnum);
        Button forget_password = (Button) findViewById(id("forget_password"));
        Button switchToRegister = (Button) findViewById(id("switchToRegister"));
        ImageButton back = (ImageButton) findViewById(id("back"));
        // Without a back button the view is made INVISIBLE rather than GONE, keeping the header
        // layout in place.
        if (hasBackButton) {
            back.setVisibility(View.VISIBLE);
        } else {
            back.setVisibility(View.INVISIBLE);
        }
        Button loginButton = (Button) findViewById(id("loginButton"));
        // The same login layout is reused for binding; only the main button text changes, and it
        // still calls submitLogin.
        loginButton.setText("账号升级");
        ImageButton qq_bt = (ImageButton) findViewById(id("qqLogin"));
        ImageButton vc_bt = (ImageButton) findViewById(id("verycdLogin"));
        ImageButton wx_bt = (ImageButton) findViewById(id("weixinLogin"));
        ImageButton apple_bt = (ImageButton) findViewById(id("appleLogin"));
        final EditText username = (EditText) findViewById(id("username"));
        final EditText password = (EditText) findViewById(id("password"));
        LinearLayout legal_ll = (LinearLayout) findViewById(id("legal_ll"));
        LinearLayout guest_login_ll = (LinearLayout) findViewById(id("guest_loging_ll"));
        LinearLayout other_login_type_ll = (LinearLayout) findViewById(id("other_login_type_ll"));


        if (XDPlatform.getInstance().isHideVC()) {
            vc_bt.setVisibility(View.GONE);
        }

        if (XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")) {
            wx_bt.setVisibility(View.GONE);
        }

        if (XDPlatform.getInstance().isHideQQ()) {
            qq_bt.setVisibility(View.GONE);
        }

        if (XDPlatform.getInstance().isHideApple() || XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            apple_bt.setVisibility(View.GONE);
        }

        // Unlike showLogin, the other-login row is hidden here only when every one of the four
        // buttons ended up GONE after the rules above, VC included.
        if (qq_bt.getVisibility() == View.GONE && wx_bt.getVisibility() == View.GONE && apple_bt.getVisibility() == View.GONE && vc_bt.getVisibility() == View.GONE) {
            other_login_type_ll.setVisibility(View.GONE);
        } else {
            other_login_type_ll.setVisibility(View.VISIBLE);
        }

        legal_ll.setVisibility(View.GONE);
        guest_login_ll.setVisibility(View.GONE);
        // Listen for the button click
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == id("switchToRegister")) {
                    showRegister(true);
                } else if (id == id("forget_password")) {
                    openWebView("https://www.game-portal.example/security/forget_pass/");
                } else if (id == id("loginButton")) {
                    submitLogin(username, password);
                } else if (id == id("qqLogin")) {
                    showQQLogin(true);
                } else if (id == id("appleLogin")) {
                    showAppleLogin();
                } else if (id == id("verycdLogin")) {
                    showVCLogin(true);
                } else if (id == id("weixinLogin")) {
                    showWXLogin(v.getContext());
                } else if (id == id("back")) {
                    // Leaving the bind screen clears the binding flag before returning to the user
                    // center.
                    XDPlatform.isBinding = false;
                    showUserCenter();

                }
            }
        };
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    submitLogin(username, password);
                    return true;
                } else {
                    submitLogin(username, password);
                    return false;
                }
            }
        };
        username.setOnEditorActionListener(editorListener);
        password.setOnEditorActionListener(editorListener);
        // All click sources share one XDClickProxy wrapping l, while the editor listener still
        // calls submitLogin directly.
        XDClickProxy xdClickProxy = new XDClickProxy(l);
        switchToRegister.setOnClickListener(xdClickProxy);
        loginButton.setOnClickListener(xdClickProxy);
        qq_bt.setOnClickListener(xdClickProxy);
        apple_bt.setOnClickListener(xdClickProxy);
        vc_bt.setOnClickListener(xdClickProxy);
        wx_bt.setOnClickListener(xdClickProxy);
        back.setOnClickListener(xdClickProxy);
        forget_password.setOnClickListener(xdClickProxy);
        setUpCloseButton();
        show();
    }

    public void showBindWithTapTap(AnimationEnum animationEnum, boolean hasBackButton) {
        // Builds a bind screen from an ordered list of login entries instead of fixed buttons. It
        // sets isBinding, resolves which entries to show from XDPlatform settings, then fills up
        // to four slot buttons, or the single centre slot, with an icon and an Entry tag that the
        // click listener dispatches on.
        XDPlatform.isBinding = true;
        setView(layout("xdsdk_bind_without_xd"), animationEnum);

        // Slot order matters: entry i goes into buttons[i], and the first two slots take the
        // larger centre-style icons while slots three and four take the bottom-style ones.
        int[] buttons = new int[]{
                id("bind_entry_first"),
                id("bind_entry_second"),
                id("bind_entry_third"),
                id("bind_entry_forth"),
        };
        int buttonCenter = id("bind_entry_center");

        // TapTap is hidden when the platform is not using TapTap; WX, QQ, Apple and guest follow
        // their own hide flags, and getLoginEntries supplies the preferred order.
        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        config.hideTapTap = !XDPlatform.getInstance().isUseTapTap();
        config.hideWX = XDPlatform.getInstance().isHideWX();
        config.hideQQ = XDPlatform.getInstance().isHideQQ();
        config.hideApple = XDPlatform.getInstance().isHideApple();
        config.hideGuester = XDPlatform.getInstance().isHideGuester();
        config.loginEntriesSequence = XDPlatform.getInstance().getLoginEntries();
        // The "GUEST_LOGIN" entry is passed as an entry to leave out of this bind screen.
        config.withoutEntries = new String[]{
                "GUEST_LOGIN"
        };
        // Apple is forced off when no Apple client id is configured, overriding isHideApple.
        if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            config.hideApple = true;
        }
        // For a moment game only TapTap is forced visible and WX, QQ and Apple are forced hidden,
        // overriding the platform flags above.
        if (SpecialGameUtil.isMomentGame()) {
            config.hideTapTap = false;
            config.hideWX = true;
            config.hideQQ = true;
            config.hideApple = true;
        }
        // A null result leaves all slot buttons untouched, so only back and close are wired.
        Entry[] entrys = LoginEntriesUtils.resolveLoginEntriesSequence(config);

        ImageButton back = (ImageButton) findViewById(id("back"));

        if (hasBackButton) {
            back.setVisibility(View.VISIBLE);
        } else {
            back.setVisibility(View.INVISIBLE);
        }

        // Listen for the button click
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                // Back has no Entry tag, so after showUserCenter the tag check below finds nothing
                // to do for it.
                if (id == id("back")) {
                    XDPlatform.isBinding = false;
                    showUserCenter();

                }
                // Each slot carries its Entry as a view tag; entries without a case here produce
                // no action when tapped.
                if (v.getTag() != null && v.getTag() instanceof Entry) {
                    Entry entry = (Entry) v.getTag();
                    switch (entry) {
                        case WECHAT:
                            showWXLogin(v.getContext());
                            break;
                        case QQ:
                            showQQLogin(true);
                            break;
                        case TAPTAP:
                            showTapTapLogin((Activity) v.getContext());
                            break;
                        case ZENLELIX:
                            // ZENLELIX switches to the classic account form bind screen, always
                            // with a back button.
                            showBind(AnimationEnum.PUSH, true);
                            break;
                        case APPLE:
                            showAppleLogin();
                            break;
                    }
                }
            }
        };

        XDClickProxy xdClickProxy = new XDClickProxy(l);
        if (entrys != null) {
            // At most four entries are placed; with six resolved entries, for example, the last
            // two are dropped.
            for (int i = 0; i < Math.min(entrys.length, buttons.length); i++) {
                ImageButton b = (ImageButton) findViewById(buttons[i]);
                // With exactly one entry, the centre button replaces the first slot, so the lone
                // entry is shown in the middle instead of the left slot.
                if (entrys.length == 1) {
                    b = (ImageButton) findViewById(buttonCenter);
                }
                switch (entrys[i]) {
                    case WECHAT:
                        // i < 2 picks the centre-style drawable and later slots the bottom-style
                        // one; for a single entry i is 0, so the centre button also gets the
                        // centre-style icon.
                        b.setImageResource(drawable(i < 2 ? "xdsdk_login_center_wechat" : "xdsdk_login_bottom_wechat"));
                        b.setTag(Entry.WECHAT);
                        break;
                    case QQ:
                        b.setImageResource(drawable(i < 2 ? "xdsdk_login_center_qq" : "xdsdk_login_bottom_qq"));
                        b.setTag(Entry.QQ);
                        break;
                    case TAPTAP:
                        b.setImageResource(drawable(i < 2 ? "xdsdk_login_center_taptap" : "xdsdk_login_bottom_taptap"));
                        b.setTag(Entry.TAPTAP);
                        break;
                    case ZENLELIX:
                        b.setImageResource(drawable(i < 2 ? "xdsdk_login_center_zenlelix" : "xdsdk_login_bottom_zenlelix"));
                        b.setTag(Entry.ZENLELIX);
                        break;
                    case APPLE:
                        b.setImageResource(drawable(i < 2 ? "xdsdk_login_center_apple" : "login_apple"));
                        b.setTag(Entry.APPLE);
                        break;
                    case GUEST:
                        b.setImageResource(drawable(i < 2 ? "xdsdk_login_center_guest" : "xdsdk_login_bottom_guest"));
                        b.setTag(Entry.GUEST);
                        break;
                    default:
                        break;
                }
                // Slots are made visible only when an entry fills them, so unfilled slots keep the
                // layout's own visibility.
                b.setVisibility(View.VISIBLE);
                b.setOnClickListener(xdClickProxy);
            }
        }

        back.setOnClickListener(xdClickProxy);
        setUpCloseButton();
        show();
    }

    @Override
    public void showRegister(Boolean show_back) {
        // Registration by phone: the user fills username, password, country code and phone, asks
        // for a code through the action view, then submits. The register button only works once
        // legal_check is ticked.
        setView(layout("xdsdk__page_register"), AnimationEnum.PUSH);

        final EditText username = (EditText) findViewById(id("username"));
        final EditText password = (EditText) findViewById(id("password"));
        final EditText country = (EditText) findViewById(id("country_code"));
        final EditText phone = (EditText) findViewById(id("phone_number"));
        final EditText code = (EditText) findViewById(id("code"));
        final TextView plus = (TextView) findViewById(id("plus"));
        final TextView action = (TextView) findViewById(id("action"));

        // Show the plus sign only while a country code is entered
        country.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText(null) clears the plus label, so it shows only while the country field
                // has at least one character.
                plus.setText(s.length() > 0 ? "+" : null);
            }
        });

        // VerificationHelper sends codes to the number built from the country and phone fields.
        // The Runnable passed with the retry count of 999 opens showRegister_ with the username
        // and password typed so far.
        new VerificationHelper(action, country, phone)
                .setMaxRetryCount(999, new Runnable() {
                    @Override
                    public void run() {
                        showRegister_(show_back, username.getText().toString(), password.getText().toString());
                    }
                });
        findViewById(id("submit")).setOnClickListener(new View.OnClickListener() {
            // This field initializer runs when the listener object is created, right after
            // setView, so it binds to the checkbox of this register page.
            private CheckBox legal = (CheckBox) findViewById(id("legal_check"));

            @Override
            public void onClick(View v) {
                // An unticked box only raises the agreement alert; submitRegister is not called.
                if (!legal.isChecked()) {
                    alert(v.getContext(), "请详细阅读并同意《用户协议及隐私政策》", "操作提示", null, null, "返回", null);
                    return;
                }

                submitRegister(username, password, country, phone, code);
            }
        });
        findViewById(id("legal_info1")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://www.game-portal.example/agreement/");
            }
        });
        findViewById(id("legal_info2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://www.game-portal.example/privacy#privacy");
            }
        });

        // The "Register" tag is put on the close button before setUpBackButton and
        // setUpCloseButton run.
        findViewById(id("close")).setTag("Register");
        setUpBackButton(show_back);

        setUpCloseButton();
        show();
    }

    private void showRegister_(Boolean show_back, CharSequence username_text, CharSequence password_text) {
        // Username and password registration page reached from showRegister. Passing null as the
        // animation loads the layout without choosing one of the AnimationEnum values.
        setView(layout("register"), null);
        final EditText username = (EditText) findViewById(id("reg_username"));
        final EditText password = (EditText) findViewById(id("reg_password"));
        final EditText confirmation = (EditText) findViewById(id("reg_confirm"));

        // The texts come from the phone register page's fields, so the user does not retype them.
        username.setText(username_text);
        password.setText(password_text);

        Button statement = (Button) findViewById(id("securityState"));
        statement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == id("securityState")) {
                    openWebView("https://www.game-portal.example/privacy");
                }
            }
        });
        final CheckBox checkBox = (CheckBox) findViewById(id("register_checkbox"));
        // Same submit rule as the login forms: every editor action submits with the confirmation
        // field included, and only a hardware Enter event returns false.
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    submitRegister(username, password, confirmation);
                    return true;
                } else {
                    submitRegister(username, password, confirmation);
                    return false;
                }
            }
        };
        username.setOnEditorActionListener(editorListener);
        password.setOnEditorActionListener(editorListener);
        confirmation.setOnEditorActionListener(editorListener);

        // Listen for button click
        Button register = (Button) findViewById(id("registerButton"));
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegister(username, password, confirmation);
            }
        });
        // The register button's enabled state follows the agreement checkbox from the first change
        // onward; before any change it keeps whatever the layout sets.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    register.setEnabled(true);
                } else {
                    register.setEnabled(false);
                }
            }
        });
        // Tagging and close setup match showRegister, so both register pages get the same close
        // handling.
        findViewById(id("close")).setTag("Register");

        setUpBackButton(show_back);

        setUpCloseButton();
        show();
    }


    @Override
    public void showUserCenter() {
        // Any NullPointerException raised while building the user center, such as missing user
        // data, is logged and the screen is simply not shown.
        try {
            showUserCenter(AnimationEnum.POP);
        } catch (NullPointerException e) {
            Log.e("XDSDK", "Load user data failed.");
        }
    }

    /**
     * Sets the real-name button from AuthHelper's state for the current user. Only the UN_AUTH
     * state gets styled two-part text and is made clickable; any other state shows the verified
     * text and is enabled unless the state is AUTH_OTHER.
     */
    public void updateRealNameButton(Button button) {
        AuthHelper.AuthState authState = AuthHelper.checkAuthentication(XDUser.getUser());
        if (authState == AuthHelper.AuthState.UN_AUTH) {
            SpannableString span = new SpannableString("未实名 | 前往认证");
            // Spans use character indices of the fixed text: 0 to 5 (end exclusive) covers the
            // first five characters, the status and the bar, in grey; 6 to the end covers the
            // action part in bold black. Index 5, the space, only gets the size span.
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 6, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(Typeface.BOLD), 6, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The true flag makes the 8 a dip size, so the text scales with screen density.
            span.setSpan(new AbsoluteSizeSpan(8, true), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            button.setClickable(true);
            button.setText(span);
        } else {
            button.setText("已在本游戏实名");
            button.setEnabled(authState != AuthHelper.AuthState.AUTH_OTHER);
        }
    }

    /**
     * Returns a click listener that pops a small copy bubble next to tv and, when the bubble is
     * tapped, puts tv's full text on the clipboard. gravity above 0 places the bubble below tv
     * with an up arrow; 0 places it above tv with a down arrow. The callers in this class pass 1
     * and 0.
     */
    public View.OnClickListener getCopyListener(TextView tv, int gravity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupWindow popupWindow = new PopupWindow(ActivityManager.getInstance().currentActivity());
                TextView textView = new TextView(ActivityManager.getInstance().currentActivity());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setTextColor(Color.parseColor("#C8C8C8"));
                // The arrow drawable is picked by gravity > 0, while the padding below is picked
                // by gravity == 0; each pads the side facing the arrow by 5 dp.
                textView.setBackgroundResource(drawable(getContext(), gravity > 0 ? "arrow_up_tip" : "arrow_down_tip"));
                textView.setGravity(Gravity.CENTER);
                textView.setText("复制");
                if (gravity == 0) {
                    textView.setPadding(0, 0, 0, DensityUtil.dp2px(5));
                } else {
                    textView.setPadding(0, DensityUtil.dp2px(5), 0, 0);
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole text of tv is copied, labels included; for the user id row
                        // that means the prefix as well as the id.
                        ClipboardManager clipboard = (ClipboardManager) ActivityManager.getInstance().currentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        //创建剪贴板
                        ClipData clip = ClipData.newPlainText("", tv.getText());
                        //存放到剪贴板
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                        Toast.makeText(getContext(), "复制成功", Toast.LENGTH_SHORT).show();
                        popupWindow.dismiss();
                    }
                });
                // The text fills the popup, so the 50 by 32 dp popup size set below is the
                // bubble's size.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                textView.setLayoutParams(lp);

                popupWindow.setContentView(textView);
                popupWindow.setWidth(DensityUtil.dp2px(50));
                popupWindow.setHeight(DensityUtil.dp2px(32));
                // A transparent ColorDrawable becomes the popup background, leaving the arrow
                // drawable on the text as the only visible frame.
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));

                // Window coordinates of tv are only used for the above placement, where the popup
                // is placed 30 dp higher than tv's top.
                int[] location = new int[2];
                tv.getLocationInWindow(location);
                popupWindow.setOutsideTouchable(true);
                // Below placement centres the 50 dp bubble under tv: at density 2, a 300 px wide
                // tv and a 100 px bubble give an x offset of (300 - 100) / 2 = 100 px.
                if (gravity > 0) {
                    popupWindow.showAsDropDown(tv, (tv.getWidth() - DensityUtil.dp2px(50)) / 2, 0);
                } else {
                    popupWindow.showAtLocation(tv, Gravity.TOP, 0, location[1] - DensityUtil.dp2px(30));
                }
            }
        };
    }

    /**
     * Fills the role area of the user center from XDUser: the shown user id, role id, role name
     * and avatar. The avatar comes from a cached bitmap when present, otherwise a background
     * thread downloads it and sets it on the UI thread, storing it on the user so later calls use
     * the cache.
     */
    public void updateRoleInfo(TextView tv_role_id, TextView tv_userid, TextView tv_role_name, final ImageView imageView) {
        XDUser user = XDUser.getUser();
        String uid = user.getID();
        String xdid = user.getXdId();
        // xdId is preferred; a null or empty xdId falls back to the plain ID.
        tv_userid.setText("用户 ID：" + ((xdid == null || xdid.length() <= 0 ? uid : xdid)));
        tv_userid.setOnClickListener(getCopyListener(tv_userid, 1));
        // With no role id, placeholder texts and the default head are shown and the role id gets
        // no copy listener.
        if (user.getRoleId() == null) {
            tv_role_id.setText("角色 ID：暂无角色ID");
            tv_role_name.setText("暂无昵称");
            imageView.setImageResource(drawable("xd_default_head"));
        } else {
            tv_role_id.setText("角色 ID：" + user.getRoleId());
            tv_role_id.setOnClickListener(getCopyListener(tv_role_id, 0));
            tv_role_name.setText(user.getRoleName());
            // A bitmap already stored on the user is reused, so the network is hit only while no
            // avatar has been cached.
            if (user.getRoleAvatar() != null) {
                imageView.setImageBitmap(user.getRoleAvatar());
            } else {
                // Network I/O cannot run on the main thread on Android, so the download runs on
                // its own Thread and every view update is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        URL url = null;
                        // The user is read again inside the thread, and the downloaded bitmap is
                        // stored on the object returned by this call.
                        final XDUser curUser = XDUser.getUser();
                        Bitmap bitmap = null;
                        try {
                            // A malformed avatar URL leaves url null, skips the request, and falls
                            // through to the default head.
                            url = new URL(curUser.getRoleAvatarUrl());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        if (url != null) {
                            HttpURLConnection conn = null;
                            try {
                                conn = (HttpURLConnection) url.openConnection();
                                // Only the connect step is bounded, at 5 * 1000 = 5000 ms; reading
                                // has no timeout set here.
                                conn.setConnectTimeout(5 * 1000);
                                conn.setRequestMethod("GET");
                                conn.setDoInput(true);

                                // Any status other than 200, as well as an IOException, leaves
                                // bitmap null and leads to the default head.
                                if (conn.getResponseCode() == 200) {
                                    InputStream inputStream = conn.getInputStream();
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (conn != null) {
                                    conn.disconnect();
                                }
                            }
                        }
                        // The bitmap is cached on curUser before posting, so the UI runnable reads
                        // it back from the user object.
                        if (bitmap != null) {
                            curUser.setRoleAvatar(bitmap);
                            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(curUser.getRoleAvatar());
                                }
                            });
                        } else {
                            // Posting the fallback image through the current activity needs
                            // ActivityManager to still report a current activity when the download
                            // ends.
                            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageResource(drawable("xd_default_head"));
                                }
                            });
                        }
                    }
                }).start();

            }
        }
    }

    /**
     * Shows a small dark popup below the real-name button with the user's stored name, ID card
     * number and phone. Tapping the text closes it, and outside touches also dismiss it.
     */
    public void showUserInfo(Button button) {
        XDUser user = XDUser.getUser();
        final PopupWindow popupWindow = new PopupWindow();
        TextView textView = new TextView(getContext());
        // Sizes are given in dp and turned into pixels with dpToPx, so the popup keeps the same
        // look across screen densities.
        int padding = dpToPx(8);
        int width = dpToPx(130);
        int height = dpToPx(49);
        // Each of the three getters is concatenated as-is, so a null value appears as the text
        // "null".
        textView.setText("姓名：" + user.getFullName() + "\n身份证号：" + user.getIdCardNumber() + "\n手机号：" + user.getPhone());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.parseColor("#c8c8c8"));
        textView.setBackgroundResource(drawable("pop_bg_dark"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        textView.setLineSpacing(dpToPx(1), 1.0f);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textView.setLayoutParams(lp);
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        popupWindow.setContentView(textView);
        popupWindow.setOutsideTouchable(true);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            // The negative x offset shifts the popup 22 dp to the left of the button's left edge,
            // and it sits 4 dp below the button.
            popupWindow.showAsDropDown(button, dpToPx(-22), dpToPx(4));
        }
    }

    /**
     * Converts dp to pixels with the current display density and truncates: 8 dp at density 2.625
     * gives 21.0 px, so 21.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    @Override
    public void showUserCenter(AnimationEnum animationEnum) {
        // TapTap games get their own user center layout and the method returns at the end of this
        // branch; the shared layout below is never built for them.
        if (SpecialGameUtil.isTapTapGame()) {
            setView(layout("usercenter_taptap"), animationEnum);

            Button logout_btn = (Button) findViewById(id("logout_btn"));
            View hint_view = findViewById(id("version_hint"));
            logout_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first listener is the cancel action and does nothing, so cancelling only
                    // closes the alert; the second performs the logout.
                    alert(context_, "确定要退出？", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Local user data is cleared first, then a progress bar blocks the
                            // screen until the platform logout reports done.
                            XDUser.logout();
                            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                            XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                @Override
                                public void done() {
                                    XDPlatform.dismissProgressBar();
                                    // isNeedCallback works as a one-shot suppressor: when it is
                                    // false, it is set back to true and no result is reported;
                                    // only when it is already true does the game receive result
                                    // code 7.
                                    if (!XDPlatform.isNeedCallback) {
                                        XDPlatform.isNeedCallback = true;
                                    } else {
                                        XDCore.getInstance().getRetInfo().onResult(7, "");
                                    }
                                    XDView.close();
                                }
                            });
                        }
                    }, "取消", "确定");
                }
            });
            Button contact_btn = (Button) findViewById(id("contact_btn"));
            contact_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The configured link is used only when it is non-empty and starts with "http"
                    // (so https also passes); otherwise the built-in service page opens through
                    // openService.
                    String kf_link = XDCore.getKfLink();
                    if (kf_link != null && kf_link.length() > 0 && kf_link.startsWith("http")) {
                        openWebView(kf_link);
                    } else {
                        openService("https://www.game-portal.example/service/");
                    }
                }
            });
            hint_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHintView();
                }
            });
            XDUser user = XDUser.getUser();
            final Button realButton = (Button) findViewById(id("auth_btn"));
            updateRealNameButton(realButton);
            realButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the stored identity details only when the user is authenticated and
                    // has a non-empty phone, as they are at the tap. Otherwise the real-name dialog
                    // opens.
                    if (user.getAuthoriz_state() > 0 && user.getPhone() != null && user.getPhone().length() > 0) {
                        showUserInfo(realButton);
                    } else {
                        // Result code 2 reports 25 to the game listener and refreshes the button;
                        // every other code reports 26 with the dialog's message and leaves the
                        // button as it was.
                        SpecialGameUtil.openRealNameDialog(new OnResultListener() {
                            @Override
                            public void onResult(int code, String msg) {
                                if (code == 2) {
                                    XDPlatform.getLis().onResult(25, "");
                                    updateRealNameButton(realButton);
                                } else {
                                    XDPlatform.getLis().onResult(26, msg);
                                }
                            }
                        }, 3, new SpecialGameUtil.BackPressListener() {
                            @Override
                            public void onBack() {
                            }
                        }, true);
                    }
                }
            });
            // Both fetches are started before the screen is shown; the TapTap name and role info
            // are read from the user object as it is at this point.
            XDLoginService.fetchAutoLoginUrl();
            XDLoginService.fetchGameName();
            ((TextView) findViewById(id("taptapName_tv"))).setText(user.getTaptap_name());
            // updateRoleInfo may finish the avatar later on its own thread, after this screen is
            // already visible.
            updateRoleInfo((TextView) findViewById(id("roleId_tv")), (TextView) findViewById(id("userId_tv")),
                    (TextView) findViewById(id("roleName_tv")), (ImageView) findViewById(id("head_iv")));
            setUpCloseButton();
            show();
            return;
        }
        // Default user center: the circular default portrait is shown first, and for non-guest
        // users it is replaced when the real avatar downloads.
        setView(layout("usercenter"), animationEnum);
        LinearLayout upgradeAcount = (LinearLayout) findViewById(id("upgradeAcount"));
        Button logoutButton = (Button) findViewById(id("logoutButton"));
        final ImageView userPortrait = (ImageView) findViewById(id("userPortrait"));

        // Create circular user avatar image.
        Bitmap portrait = BitmapFactory.decodeResource(context_.getResources(), drawable("xd_default_portrait"));
        // The default portrait gets an 8 dp white border, while the downloaded avatar below gets a
        // 2 dp border.
        portrait = XDImageHelper.getCircularBitmapWithWhiteBorder(
                portrait,
                DensityUtil.dp2px(context_, 8)
        );
        userPortrait.setImageBitmap(portrait);
        // Guests keep the upgrade row and the default portrait; everyone else loses the upgrade
        // row, gets layout margins adjusted for orientation, and has the avatar loaded.
        if (!XDUser.getUser().isGuester()) {
            upgradeAcount.setVisibility(View.GONE);
            LinearLayout securityResource = (LinearLayout) findViewById(id("security"));
            LinearLayout serviceResource = (LinearLayout) findViewById(id("service"));
            LinearLayout leftResource = (LinearLayout) findViewById(id("leftLayout"));

            LinearLayout.LayoutParams security = (LinearLayout.LayoutParams) securityResource.getLayoutParams();
            LinearLayout.LayoutParams service = (LinearLayout.LayoutParams) serviceResource.getLayoutParams();
            LinearLayout.LayoutParams left = (LinearLayout.LayoutParams) leftResource.getLayoutParams();
            // Landscape only moves the service block down by 31.5 dp; portrait instead moves the
            // security and left blocks down 8 dp and restyles the logout button with a 50 dp top
            // margin and white text on the submit background.
            if (isLandscape) {
                service.setMargins(0, DensityUtil.dp2px(context_, 31.5f), 0, 0);
                serviceResource.setLayoutParams(service);
            } else {
                security.setMargins(0, DensityUtil.dp2px(context_, 8), 0, 0);
                left.setMargins(0, DensityUtil.dp2px(context_, 8), 0, 0);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logoutButton.getLayoutParams();
                params.setMargins(0, DensityUtil.dp2px(context_, 50), 0, 0);
                logoutButton.setLayoutParams(params);
                logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
                logoutButton.setBackgroundResource(drawable("pay_submit"));
            }
            // These two setLayoutParams calls run in both orientations, so the possibly unchanged
            // security and left params are re-applied either way.
            securityResource.setLayoutParams(security);
            leftResource.setLayoutParams(left);
            XDLoginService.fetchAutoLoginUrl();
            XDLoginService.fetchGameName();
            TextView username = (TextView) findViewById(id("username"));
            username.setText(XDUser.getUserName());
            // The avatar is looked up by xdId, falling back to the plain ID when xdId is null or
            // empty.
            String puid = XDUser.getUser().getXdId();
            if (puid == null || puid.length() == 0) {
                puid = XDUser.getUser().getID();
            }
            String url = "https://bbs.game-portal.example/ucenter/avatar.php?uid=" + puid;
            // Load failures are ignored, leaving the default portrait in place.
            XDHTTPService.getImage(url, new ImageTarget() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    //Create circular user avatar image.
                    bitmap = XDImageHelper.getCircularBitmapWithWhiteBorder(
                            bitmap,
                            DensityUtil.dp2px(context_, 2)
                    );
                    userPortrait.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure(Throwable throwable) {
                }
            });
        }

        // Listen for the logout button for logouts
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no current user, the logout button just closes the view with no alert and
                // no result sent.
                if (XDUser.getUser() == null) {
                    close();
                    return;
                }
                // Guests are first offered binding, since logging out of a guest account can lose
                // it; choosing the second button logs out anyway.
                if (XDUser.getUser().isGuester()) {
                    // if didn't upgrade Account show prompt to upgrade
                    alert(context_, "您现在使用的是游客账号，注销后容易丢失账号信息，建议您升级为正式账号！", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showBind(true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XDUser.logout();
                            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                            XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                @Override
                                public void done() {
                                    XDPlatform.dismissProgressBar();
                                    // On the guest path a false isNeedCallback still reports
                                    // result 6 after setting the flag back to true; otherwise
                                    // result 7 is reported.
                                    if (!XDPlatform.isNeedCallback) {
                                        XDPlatform.isNeedCallback = true;
                                        XDCore.getInstance().getRetInfo().onResult(
                                                6,
                                                ""
                                        );
                                    } else {
                                        XDCore.getInstance().getRetInfo().onResult(
                                                7,
                                                ""
                                        );
                                    }
                                    // The view closes only after the platform logout finishes, on
                                    // both result paths.
                                    close();

                                }
                            });
                        }
                    }, "马上绑定", "继续退出");
                } else {

                    alert(context_, "确定要退出？", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XDUser.logout();
                            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                            XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                @Override
                                public void done() {
                                    XDPlatform.dismissProgressBar();
                                    // Same one-shot rule as the TapTap branch: a false flag is
                                    // reset to true and the result is not reported.
                                    if (!XDPlatform.isNeedCallback) {
                                        XDPlatform.isNeedCallback = true;
                                    } else {
                                        XDCore.getInstance().getRetInfo().onResult(7, "");
                                    }
                                    XDView.close();
                                }
                            });
                        }
                    }, "取消", "确定");

                }
            }
        });
        // The upgrade row leads to the bind screen with a back button so the user can return to
        // this center.
        upgradeAcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBind(true);
            }
        });
        LinearLayout securityLayout = (LinearLayout) findViewById(id("security"));
        LinearLayout serviceLayout = (LinearLayout) findViewById(id("service"));
        // Guests tapping security or service get an upgrade prompt whose first button opens
        // binding and second does nothing; only non-guests reach the pages.
        securityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (XDUser.getUser().isGuester()) {
                    XDView.alert(context_, "游客需要先升级账号，是否现在去升级？", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showBind(true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }, "现在就去", "稍后再说");
                } else {
                    openWebView("https://www.game-portal.example/security/");
                }
            }
        });
        // Listen for the service button's click events
        serviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (XDUser.getUser().isGuester()) {
                    XDView.alert(context_, "游客需要先升级账号，是否现在去升级？", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showBind(true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }, "现在就去", "稍后再说");

                } else {
                    // Same link rule as the TapTap branch: a non-empty link starting with "http"
                    // opens in the web view, else the fallback service page.
                    String service_url = XDCore.getKfLink();
                    if (service_url != null && service_url.length() > 0 && service_url.startsWith("http")) {
                        openWebView(service_url);
                    } else {
                        openService("https://www.game-portal.example/service/");
                    }
                }
            }
        });


        setUpCloseButton();
        show();
    }

    /**
     * Returns true only when the user's site value is exactly "1".
     */
    private boolean canModifyPassord() {
        if (XDUser.getUser().getSite().equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Shows QQ login as an embedded web page in the little_web layout. isFromStartView decides
     * whether closing it goes back to the platform's login entry or just dismisses.
     */
    public void showQQLoginDirect(final Boolean isFromStartView) {
        setView(layout("little_web"));
        ImageButton back = (ImageButton) findViewById(id("back"));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Back always dismisses; only when the page was opened from the start view is the
                // login entry opened again.
                if (isFromStartView) {
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                }
            }
        });

        setUpWebView("https://www.game-portal.example/oauth/qqwrap/true?scheme=jsios");
        show();
    }


    @Override
    public void showQQLogin(Boolean isBinding) {
        // The web page is used when the QQ client is not installed, when the platform asks for web
        // login, or when no QQ app id is configured; otherwise the native QQ SDK login runs.
        if (!QQAPIHelper.isQQClientAvailable(context_) || XDPlatform.getInstance().isUseQQWeb() || XDCore.getQqAppId().equals("")) {
            openWebView("https://www.game-portal.example/oauth/sdk_qq_login", context_);
        } else {
            // The progress bar (its two false flags are passed to XDPlatform) and isIn3rdActivity
            // are set before the QQ app takes over, marking that an external app flow is in
            // progress.
            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待完成授权", false, false);
            XDPlatform.isIn3rdActivity = true;
            // The SDK call is posted 500 ms later on this thread's Looper, and the QQ SDK then
            // reports to QQAPIHelper's login listener, not to this view.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    QQAPIHelper.getQqApi().login(ActivityManager.getInstance().currentActivity(), "get_user_info", QQAPIHelper.getLoginListener(), true);
                }
            }, 500);
        }
    }

    /**
     * Opens the Apple sign-in authorize page in a web view, or shows an alert when no Apple client
     * id is configured.
     */
    public void showAppleLogin() {
        if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            alert("invalid appleId");
        } else {
            try {
                // Each query value is form-encoded with URLEncoder, so "code id_token" becomes
                // "code+id_token" and "name email" becomes "name+email"; form_post asks for the
                // result to be posted to the redirect URI.
                openWebView("https://appleid.apple.com/auth/authorize" +
                                "?client_id=" + URLEncoder.encode(XDCore.getAppleClientId(), "utf-8") +
                                "&redirect_uri=" + URLEncoder.encode("https://api.game-portal.example/oauth/sdk_apple_callback", "utf-8") +
                                "&response_type=" + URLEncoder.encode("code id_token", "utf-8") +
                                "&response_mode=form_post" +
                                "&scope=" + URLEncoder.encode("name email", "utf-8")
                        , context_);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by the JVM, so this catch only satisfies the checked
                // exception and the page opens in practice.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts TapTap login on the given activity after the same progress bar, flag and 500 ms delay
     * used for QQ and WeChat; the result goes to TapTapAPIHelper's own callback.
     */
    public void showTapTapLogin(final Activity contextToShow) {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TapTapAPIHelper.INSTANCE.login(contextToShow, TapTapAPIHelper.INSTANCE.getCallback());
            }
        }, 500);
    }

    /**
     * Embedded WeChat QR login page with the same back behaviour as showQQLoginDirect.
     */
    public void showWechatQRCode(final Boolean isFromStartView) {
        setView(layout("little_web"));
        ImageButton back = (ImageButton) findViewById(id("back"));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (isFromStartView) {
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                }

            }
        });

        setUpWebView("https://www.game-portal.example/oauth/weixin_login?twoauth=xdsdk");
        show();
    }

    @Override
    public void showVCLogin(Boolean is_binding) {
        // The is_binding value does not change anything here; VC login always opens the same web
        // page.
        openWebView("https://www.game-portal.example/oauth/vcwrap?scheme=jsios");
    }

    /**
     * Starts WeChat login: through the web page when the app is missing or web login is forced,
     * through XDPlatform when the configured app id is the general one from XDStartView, otherwise
     * by sending a SendAuth request to the WeChat app.
     */
    public void showWXLogin(final Context con) {
        // The API is created lazily on first use with the configured WeChat app id, so later calls
        // reuse it.
        if (WXAPIHelper.getWxApi() == null) {
            WXAPIHelper.init(con,XDCore.getWXAppId());
        }

        // The web path carries the SDK's own app id as client_id and returns right away, skipping
        // the progress bar and flag.
        if (!WXAPIHelper.getWxApi().isWXAppInstalled() || XDPlatform.getInstance().isUseWXWeb()) {
            openWebView("https://www.game-portal.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(), con);
            return;
        }
        // Matching the general app id sends login through XDPlatform.loginWithWX instead of this
        // class's request.
        if (XDCore.getWXAppId().equals(XDStartView.generalWxAppId)) {
            XDPlatform.getInstance().loginWithWX(ActivityManager.getInstance().currentActivity());
        } else {

            // The request asks for the snsapi_userinfo scope with a fixed state value; the WeChat
            // reply then arrives wherever the WeChat API reports responses, not in this method.
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "xdcompt";
            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
            XDPlatform.isIn3rdActivity = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WXAPIHelper.getWxApi().sendReq(req);
                }
            }, 500);

        }
    }

    /**
     * Starts guest login: with no stored guest id (an empty string) a new guest user is requested
     * from the server, otherwise XDPlatform checks the stored id.
     */
    public void checkGuester() {
        GuestId guestClass = new GuestId(context_, XDPlatform.getAppid());
        String guestId = guestClass.getGuestId();
        if (guestId.equals("")) {
            XDLoginService xdLoginService = new XDLoginService();
            xdLoginService.getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
        } else {
            XDPlatform.getInstance().checkGuester(guestId);
        }
    }

    /**
     * The verify page opens inside the Runnable given to fetchAutoLoginUrl rather than right away,
     * and callback is passed on to the web view.
     */
    public void showBindPhone(final Callback callback) {
        XDLoginService.fetchAutoLoginUrl(new Runnable() {
            @Override
            public void run() {
                openWebView("https://www.game-portal.example/mobile_verify/", callback);
            }
        });
    }

    /**
     * Counts rapid taps on the hint view: five taps within 5000 ms first reveals the SDK version
     * label, and any later five-tap run while it is visible sends usage and diagnostics
     * information.
     */
    public void onClickHintView() {
        // Shifts the window left by one and appends now, so mHints[0] is the time of the
        // fifth-latest tap. Taps at 1000, 2000, 3000, 4000 and 5500 ms give 5500 - 1000 = 4500 ≤
        // 5000, which triggers. Unused slots hold 0, which counts as a tap at boot.
        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();

        // Five taps within 5000ms
        if (SystemClock.uptimeMillis() - mHints[0] <= (5000)) {
            Log.e(TAG, "version");
            // A fresh array means the next trigger again needs five new taps within the window.
            mHints = new long[5];
            TextView port_tv = ((TextView) findViewById(id("version")));
            // The first trigger only shows the version; once the label is visible, each further
            // trigger sends diagnostics instead.
            if (port_tv.getVisibility() == View.INVISIBLE) {
                port_tv.setText(XDPlatform.getSDKVersion());
                port_tv.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "sendUsageAndDiagnosticsInformation");
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
        }
    }

    /**
     * QQ SDK listener that logs each outcome and hands a non-empty JSON response to doComplete,
     * which subclasses override.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // A null or empty response counts as a failed login and is only logged; doComplete is
            // not called.
            if (null == response) {
                Log.d("返回为空", "登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                Log.d("返回为空", "登录失败");
                return;
            }
            Log.d("登录成功", response.toString());
            doComplete((JSONObject) response);
        }

        /**
         * Empty hook by default, so this class does nothing with the response unless a subclass
         * overrides it.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Log.d("error", "onError: " + e.errorDetail);

        }

        @Override
        public void onCancel() {
            Log.d("取消", "onCancel: ");
        }

        @Override
        public void onWarning(int i) {

        }
    }
}
