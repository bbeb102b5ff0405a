/*
 * Shows a non-cancelable dialog that collects a real name, ID number, phone number and SMS code,
 * and posts them to the server to both bind the phone and verify the user's identity. The static
 * open methods first check the cached XDUser, then build the dialog on the current activity's UI
 * thread, and remember the newest one in a weak reference. The close, back and submit actions each
 * report a result code to the caller's OnResultListener and dismiss the dialog. A successful
 * submit also updates the cached XDUser. setCloseUnable and currentIsShowing work on the
 * remembered dialog from outside.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.MoveDisClickTouchListener;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GameAuthDialog extends XDDialog {

    private static final String URL = "https://api-sdk.example/v3/user/bind_mobile_and_shiming";
    private static final String TAG = "GameAuthDialog";
    private String accessToken = "";
    private ImageView backImageView, closeImageView;
    private EditText areaCodeTextView;
    private EditText phoneTextView;
    private Button authCodeButton;
    private EditText authCodeTextView;
    private Button submitButton;
    private EditText nameTextView, idNumberTextView;
    private PopupWindow popupWindow;

    /**
     * Chooses what the close button reports: 1 or 3 reports 5 with "REALNAME_CANCEL", and 2 or any
     * other value reports 2. It stays 0 unless a constructor sets it; openGameAuthDialog() with no
     * arguments passes 3.
     */
    private int strict = 0;
    private boolean showClose = true;

    private OnResultListener onResultListener;
    private BackPressListener backPressListener;

    /**
     * Holds only the dialog most recently opened through the static openGameAuthDialog methods, so
     * setCloseUnable and currentIsShowing act on that one dialog and never keep it alive.
     */
    private static WeakReference<GameAuthDialog> gameAuthDialogWeakReference;

    public GameAuthDialog(Context context) {
        super(context);
    }

    /**
     * Setting the dialog non-cancelable means the system back key and outside taps do nothing, so
     * it can only close through the close or back icons or a successful submit. The one-argument
     * constructor skips this and leaves the listener null.
     */
    public GameAuthDialog(Context context, final String accessToken, OnResultListener onResultListener, int strict) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.strict = strict;
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                XDPlatform.dismissCountTimePopSimple();
            }
        });
        setCancelable(false);
    }

    public GameAuthDialog(Context context, final String accessToken, OnResultListener onResultListener, int strict, BackPressListener backPressListener) {
        // Chains to the four-argument constructor so this dialog also gets the show listener and
        // stays non-cancelable.
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
    }
    public GameAuthDialog(Context context, final String accessToken, OnResultListener onResultListener, int strict, BackPressListener backPressListener, boolean showClose) {
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
        this.showClose = showClose;
    }

    /**
     * 判断是否可以打开实名认证对话框
     */
    public static boolean canOpenGameAuth() {
        // Returns true only when a user is cached and is unverified (state 0 or below) or has no
        // phone. For example, state 1 with phone "" gives true, and state 1 with phone
        // "13800000000" gives false. A null user also gives false.
        XDUser user = XDUser.getUser();
        if (user != null &&
                (user.getAuthoriz_state() <= 0 || user.getPhone() == null || user.getPhone().length() <= 0)) {
            // 当已绑定手机号并且已实名认证时，不打开实名认证对话框
            return true;
        }
        Log.d(TAG, " openrealNameDialog() return user = " + user);
        return false;
    }

    /**
     * 打开实名认证对话框
     */
    public static void openGameAuthDialog() {
        // A default strict value of 3 means that closing this dialog counts as a cancel (5).
        openGameAuthDialog(3);
    }

    /**
     * 打开实名认证对话框
     */
    public static void openGameAuthDialog(final int strict) {
        if (canOpenGameAuth() == false) {
            return;
        }
        // The dialog is created and shown inside the Runnable on the current activity's UI thread,
        // and the token is read when the Runnable runs, not when it is posted.
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    GameAuthDialog dialog = new GameAuthDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(),
                            new OnResultListener() {
                                @Override
                                public void onResult(int result, String reason) {
                                    // Maps the dialog's codes onto the platform listener: 2 is
                                    // forwarded as 25 with an empty reason, and any other code as
                                    // 26 with its reason.
                                    if (result == 2) {
                                        XDPlatform.getLis().onResult(25, "");
                                    } else {
                                        XDPlatform.getLis().onResult(26, reason);
                                    }
                                }
                            }, strict);
                    setReference(dialog);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void openGameAuthDialog(final OnResultListener onResultListener, final int strict) {
        openGameAuthDialog(onResultListener, strict, null);
    }

    public static void openGameAuthDialog(final OnResultListener onResultListener, final int strict, BackPressListener backPressListener) {
        openGameAuthDialog(onResultListener, strict, backPressListener, true);
    }

    public static void openGameAuthDialog(final OnResultListener onResultListener, final int strict, BackPressListener backPressListener, boolean showClose) {
        // When there is nothing to do, including when no user is cached, this reports 2 at once on
        // the calling thread and never shows the dialog.
        if (canOpenGameAuth() == false) {
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            return;
        }
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    GameAuthDialog dialog = new GameAuthDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(),
                            onResultListener, strict, backPressListener, showClose);
                    setReference(dialog);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike the open methods, this builds the dialog with the given context and does not pass it
     * to setReference, so setCloseUnable and currentIsShowing never see it. When both checks pass,
     * it reports 2 on the calling thread, and a JSON error reports 6.
     */
    public static void checkRealName(final Context context, final JSONObject userInfo, final OnResultListener onResultListener, final int strict) {
        try {
            // Uses the passed JSON, not the cached XDUser. A missing key, or a phone that is JSON
            // null, counts as not done, and a present key of the wrong type throws and goes to the
            // catch below.
            boolean realname = userInfo.has("authoriz_state") && userInfo.getInt("authoriz_state") > 0 ? true : false;
            boolean bindphone = !userInfo.isNull("phone") && userInfo.getString("phone").length() > 0 ? true: false;
            if (bindphone && realname) {
                onResultListener.onResult(2, "");
            } else {
                // The token is read on the calling thread before posting, so the dialog uses the
                // token cached at this moment.
                final String accessToken = XDUser.getUser().getToken();
                ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new GameAuthDialog(context, accessToken, onResultListener, strict).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onResultListener.onResult(6, "Real name verify failed.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The header and logo lookups run before setContentView swaps in the gameauth layout. The
        // four config calls find their views by id in that layout, so they must come after it.
        findViewById("header").setVisibility(View.GONE);
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById("logo").setVisibility(View.GONE);
        }
        setContentView(Res.layout(getContext(), "gameauth"));

        configBackAndCloseButton();
        configTextView();
        configSubmitButton();
        configTipButton();

    }

    /**
     * The back icon is only shown when a BackPressListener was given. Without one, it is hidden
     * and not clickable.
     */
    private void configBackAndCloseButton() {

        closeImageView = (ImageView) findViewById("close_iv");
        if (showClose) {
            closeImageView.setClickable(true);
            closeImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Every branch reports before it dismisses, so the listener always hears about
                    // the close before the dialog goes away.
                    if (strict == 2) {
                        if (onResultListener != null) {
                            onResultListener.onResult(2, "");
                        }
                        dismiss();
                    } else if (strict == 1 || strict == 3) {
                        // 关闭弹窗视为取消实名
                        if (onResultListener != null) {
                            onResultListener.onResult(5, "REALNAME_CANCEL");
                        }
                        dismiss();
                    } else {
                        if (onResultListener != null) {
                            onResultListener.onResult(2, "");
                        }
                        dismiss();
                    }
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the header layout does not
            // shift.
            closeImageView.setVisibility(View.INVISIBLE);
        }

        backImageView = (ImageView) findViewById("back_iv");
        resetBackState(backPressListener == null ? false : true);
    }

    /**
     * Tapping back runs onBack and then dismisses, without calling onResultListener, so a back
     * press reports no result code.
     */
    private void resetBackState(boolean canBack) {
        if (canBack) {
            backImageView.setVisibility(View.VISIBLE);
            backImageView.setClickable(true);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backPressListener != null) {
                        backPressListener.onBack();
                    }

                    dismiss();
                }
            });
        } else {
            backImageView.setVisibility(View.INVISIBLE);
            backImageView.setClickable(false);
        }
    }

    /**
     * The tip icon toggles a popup with the identity-verification notice. The first tap builds it
     * and later taps show or hide it.
     */
    private void configTipButton() {
        final View tipView = findViewById("tip_iv");
        tipView.setClickable(true);
        tipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View view;
                    // The keyboard is hidden through the decor view's window token. When there is
                    // no window, the keyboard step is skipped.
                    if (getWindow() == null) {
                        view = null;
                    } else {
                        view = getWindow().getDecorView();
                    }
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                // 弹出系统实名认证提示信息
                int orientation = getContext().getResources().getConfiguration().orientation;
                // The popup is built once and its size depends on the orientation at that first
                // tap. Later taps reuse that size, but the drop-down offset below follows the
                // current orientation.
                if (popupWindow == null) {

                    popupWindow = new PopupWindow();

                    TextView textView;
                    // The four-argument TextView constructor that takes a style resource only
                    // exists from Lollipop on. Older devices just turn on the vertical scrollbar.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        textView = new TextView(getContext());
                        textView.setVerticalScrollBarEnabled(true);
                    } else {
                        textView = new TextView(getContext(), null, 0, Res.style("ViewWithScrollbars"));
                    }

                    // Sizes are in dp converted to pixels. At density 2.0, landscape gives a 608
                    // by 160 px popup with 12 px padding.
                    int padding = dpToPx(6);
                    int width = dpToPx(304);
                    int height = dpToPx(80);

                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        width = dpToPx(226);
                        height = dpToPx(112);
                        padding = 6;
                    }

                    String text = "为响应《国家新闻出版署关于防止未成年人沉迷网络游戏的通知》，需要认证您的真实身份信息。您提供的真实身份信息将受到严格保护，仅用于防沉迷及未成年人限制充值功能的实现，不会用于其他用途，请您放心填写。如是非大陆用户，可联系客服协助登记。";
                    textView.setText(text);

                    textView.setPadding(padding, padding, padding, padding);
                    textView.setTextColor(Color.parseColor("#c8c8c8"));
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        textView.setBackgroundResource(Res.drawable("pop_bg_dark"));
                    } else {
                        textView.setBackgroundResource(Res.drawable("pop_bg_dark_long"));
                    }

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    textView.setLineSpacing(dpToPx(1), 1);
                    textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                    textView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });

                    textView.setOnTouchListener(new MoveDisClickTouchListener());

                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

                    popupWindow.setWidth(width);
                    popupWindow.setHeight(height);

                    popupWindow.setContentView(textView);
                    popupWindow.setClippingEnabled(false);
                    popupWindow.setOutsideTouchable(true);
                }

                // A second tap on the icon hides a visible popup. Outside taps also close it,
                // because it is outside-touchable.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        popupWindow.showAsDropDown(tipView, dpToPx(20), dpToPx(-60));
                    } else {
                        popupWindow.showAsDropDown(tipView, dpToPx(20), -250);
                    }
                }
            }
        });
    }

    /**
     * The area code allows at most 4 characters and starts as "+86". Digits-only input has to be
     * typed by the user after clearing it.
     */
    private void configTextView() {

        areaCodeTextView = (EditText) findViewById("areacode_tv");
        areaCodeTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        areaCodeTextView.setMaxLines(1);
        areaCodeTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        areaCodeTextView.setText("+86");

        authCodeTextView = (EditText) findViewById("authcode_tv");
        authCodeTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        authCodeTextView.setMaxLines(1);

        authCodeButton = (Button) findViewById("authcode_btn");

        XDUser user = XDUser.getUser();
        String fullName = user.getFullName();
        nameTextView = (EditText) findViewById("name_tv");
        nameTextView.setMaxLines(1);
        // A name or ID number already on the cached user is filled in, greyed out and disabled, so
        // only the empty fields can be edited.
        if (fullName != null && fullName.length() > 0) {
            nameTextView.setText(fullName);
            nameTextView.setTextColor(Color.parseColor("#999999"));
            nameTextView.setEnabled(false);
        }

        String idCardNumber = user.getIdCardNumber();
        idNumberTextView = (EditText) findViewById("id_tv");
        idNumberTextView.setMaxLines(1);
        if (idCardNumber != null && idCardNumber.length() > 0) {
            idNumberTextView.setText(idCardNumber);
            idNumberTextView.setEnabled(false);
            idNumberTextView.setTextColor(Color.parseColor("#999999"));
        }

        String phone = user.getPhone();
        boolean setPhone = phone != null && phone.length() > 0;
        phoneTextView = (EditText) findViewById("phone_tv");
        phoneTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneTextView.setMaxLines(1);
        // A bound phone is filled in and disabled, but its text color is left as is.
        if (setPhone) {
            phoneTextView.setText(phone);
            phoneTextView.setEnabled(false);
        }

        // The helper is given the code button, area code field and phone field, together with the
        // current token, and requests codes of type "shiming".
        VerificationHelper helper = new VerificationHelper(authCodeButton, areaCodeTextView, phoneTextView);
        helper.setIsBindMobile(true, XDUser.getUser().getToken());
        helper.defaultType = "shiming";  // 验证码类型为：实名认证
        // 如果已经绑定过手机号，则仅可修改验证码
        if (setPhone) {
            helper.defaultAreaCode = "";
            helper.defaultPhoneNumber = "";
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: name of at least 2
     * characters, ID of 15 or 18 characters, phone length, then a non-empty code.
     */
    private void configSubmitButton() {
        submitButton = (Button) findViewById("submit_btn");
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 检查数据有效性
                String fullName = nameTextView.getText().toString();
                String idCardNumber = idNumberTextView.getText().toString();
                if (fullName.length() < 2 || (idCardNumber.length() != 15 && idCardNumber.length() != 18)) {
                    Toast.makeText(getContext(), "请输入有效身份信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 检查手机验证码信息
                String phone = phoneTextView.getText().toString();
                String authCode = authCodeTextView.getText().toString();
                // The phone length is only checked for area code 86. " +86 " trims and drops "+"
                // to "86", so a 10-digit phone is rejected. With "852" any length passes.
                if (areaCodeTextView.getText().toString().trim().replace("+", "").equals("86") && phone.length() != 11 && phone.length() != 13) {
                    Toast.makeText(getContext(), "请输入有效手机号信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (authCode.length() == 0) {
                    Toast.makeText(getContext(), "请输入有效手机验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                gameAuthSubmit();
            }
        });
    }

    /**
     * Asks the login service to reload the user info, with no callbacks, after a successful
     * submit.
     */
    private void authorizationAntiAddiction() {
        // 重新获取用户信息
        XDLoginService helper = new XDLoginService();
        helper.getUserInfo(null, null);
    }

    private void gameAuthSubmit() {
        // 弹出加载框，进行上传
        XDPlatform.showProgressBar(getContext());
        // 上传
        final String fullName = nameTextView.getText().toString();
        String idCardNumber = idNumberTextView.getText().toString();
        final String phone = phoneTextView.getText().toString();

        try {
            JSONObject json = new JSONObject();
            json.put("realname", fullName);
            json.put("realid", idCardNumber);
            json.put("mobile", phone);
            // The "+" is removed before sending, so "+86" is sent as "86".
            json.put("area_code", areaCodeTextView.getText().toString().replace("+", ""));
            json.put("access_token", accessToken);
            json.put("code", authCodeTextView.getText().toString());
            XDHTTPService.post(URL, json,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onFail(int status, String msg) {
                            XDPlatform.dismissProgressBar();
                            XDView.alert(getContext(), "认证失败");
                        }

                        @Override
                        public void onFail(int status, JSONObject response) {
                            XDPlatform.dismissProgressBar();
                            String errdesc = "信息有误";
                            try {
                                errdesc = response.getString("error_description");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            XDView.alert(getContext(), errdesc);
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            // The cached user is first marked verified, with the typed phone,
                            // before a reload is requested. These values are then overwritten from
                            // the response's userInfo when it is present.
                            XDUser.setAuthoriz_state(1);
                            XDUser.setPhone(phone);
                            authorizationAntiAddiction();
                            // 使用返回的用户信息更新本地用户信息
                            if (response.has("userInfo")) {
                                try {
                                    // The fields are set one at a time. If a later key is missing,
                                    // the earlier ones are already applied and the rest are
                                    // skipped.
                                    JSONObject userInfo = response.getJSONObject("userInfo");
                                    XDUser.setPhone(userInfo.getString("mobile"));
                                    XDUser.setFullName(userInfo.getString("fullName"));
                                    XDUser.setIdCartNumber(userInfo.getString("idCardNumber"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            XDPlatform.dismissProgressBar();
                            // Success reports 2 with "REALNAME_SUBMIT_SUCCESS" and then dismisses
                            // the dialog.
                            if (onResultListener != null) {
                                onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
                            }
                            dismiss();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the old reference before replacing it, so only the newest dialog is tracked.
     */
    private static void setReference(GameAuthDialog dialog) {
        if (gameAuthDialogWeakReference != null) {
            gameAuthDialogWeakReference.clear();
        }
        gameAuthDialogWeakReference = new WeakReference<>(dialog);
    }

    /**
     * Hides the back and close icons and makes them not clickable on the tracked dialog, on the
     * platform activity's UI thread. It does nothing unless that dialog is showing and its views
     * exist, which means onCreate has run.
     */
    public static void setCloseUnable() {
        XDPlatform.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameAuthDialogWeakReference != null) {
                    GameAuthDialog gameAuthDialog = gameAuthDialogWeakReference.get();
                    if (gameAuthDialog != null &&
                            gameAuthDialog.isShowing() &&
                            gameAuthDialog.backImageView != null &&
                            gameAuthDialog.closeImageView != null) {
                        gameAuthDialog.backImageView.setVisibility(View.INVISIBLE);
                        gameAuthDialog.closeImageView.setVisibility(View.INVISIBLE);
                        gameAuthDialog.closeImageView.setClickable(false);
                        gameAuthDialog.backImageView.setClickable(false);
                    }
                }
            }
        });
    }

    /**
     * This is true only while the dialog most recently opened through openGameAuthDialog is still
     * referenced and showing.
     */
    public static boolean currentIsShowing() {
        if (gameAuthDialogWeakReference != null) {
            GameAuthDialog gameAuthDialog = gameAuthDialogWeakReference.get();
            if (gameAuthDialog != null &&
                    gameAuthDialog.isShowing()
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts dp to pixels for the current display and truncates the result. For example, 20 dp
     * at density 2.75 gives 55 px, and 6 dp at 1.5 gives 9 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Called when the back icon is tapped, just before the dialog dismisses itself.
     */
    public interface BackPressListener {
        void onBack();
    }
}
