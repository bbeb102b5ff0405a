/*
 * Runs a non-cancelable dialog that takes the current user through identity verification (name and
 * ID number) and mobile binding, then shows a success page. The constructor reads XDUser to choose
 * one of three start states, and onCreate uses that state to order the pages of a swipe-disabled
 * ViewPager, relabel the step indicators and pick which request each submit button sends. Every
 * request builds a JSON body and goes through onSubmit, which moves to the success page when the
 * request succeeds. The static openRealNameAndPhoneDialog overloads screen out users who need
 * nothing, then build and show the dialog on the current activity's UI thread. They keep it in a
 * weak static reference, which setCloseUnable and currentIsShowing read.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证与绑定手机号
 */
public class RealNameAndPhoneDialog extends XDDialog {
    /**
     * Log tag used by the early-return logging in the static open methods.
     */
    private static final String TAG = RealNameAndPhoneDialog.class.getSimpleName();

    /**
     * Single endpoint for all three request kinds: combined, name-only and phone-only. Which
     * fields the body carries is the only difference between them.
     */
    private static final String URL = "https://sdk-api.example/v3/user/bind_mobile_and_shiming";

    /**
     * Built lazily on the first tap of the tip area and reused afterwards, so its size and
     * background come from the orientation at that first tap.
     */
    private PopupWindow popupWindow;

    /**
     * Sent as "access_token" in every request body that onSubmit posts.
     */
    private String accessToken = "";

    /**
     * Chooses the result reported when the close button is tapped. The static open overloads
     * without a strict argument pass 3.
     */
    private int strict = 0;

    /**
     * May be null. Every use inside the instance checks for null before calling it.
     */
    private OnResultListener onResultListener;

    /**
     * View fields are assigned in onCreate or, for page contents, in instantiateItem. The input
     * fields and page buttons stay null until the ViewPager creates the page that holds them.
     */
    private ImageView bt_close;
    private ImageView bt_back;
    private UnScrollViewPager viewPager;
    private Button bt_name;
    private Button bt_phone;
    private Button bt_finish;
    /**
     * addressAll reads et_name and et_identifyNum from the real-name page together with the phone
     * fields. It depends on ViewPager having already created the neighbouring page, which it does
     * by default for the pages next to the current one.
     */
    private EditText et_name;
    private EditText et_identifyNum;
    private EditText et_phone;
    private EditText et_area;
    private EditText et_code;
    private Button bt_submit;
    private TextView tv_step1;
    private TextView tv_step2;
    /**
     * When non-null, the back button is shown from the start and stays visible on page 0. It is
     * called just before the dialog dismisses through the back button.
     */
    private BackPressListener backPressListener;
    /**
     * Cached, so repeated resetBackState(true) calls reattach the same listener instead of
     * creating a new one.
     */
    private View.OnClickListener addressBackListener;
    /**
     * When false, onCreate makes the close button INVISIBLE, so it keeps its layout space but
     * cannot be seen.
     */
    private boolean showClose = true;

    /**
     * 默认状态，未绑定手机号都没有实名。先实名后绑定手机号
     */
    public static final int STATE_EMPTY_ALL = 0;

    /**
     * 只有绑定手机号，没有实名认证
     */
    public static final int STATE_HAS_PHONE = 1;

    /**
     * 已实名认证，未绑定手机号
     */
    public static final int STATE_HAS_REAL_NAME = 2;

    /**
     * Decides page order, step labels, the real-name button text and which submit method runs. It
     * is read only after construction, in onCreate and in the listeners.
     */
    private int state = STATE_EMPTY_ALL;
    /**
     * Points to the dialog most recently shown by an open method. It is held weakly, so this
     * reference alone does not keep a dismissed dialog alive.
     */
    private static WeakReference<RealNameAndPhoneDialog> realNameAndPhoneDialogWeakReference;

    /**
     * Chooses the start state from the logged-in user. A non-blank phone wins over verification,
     * so a user with both gets STATE_HAS_PHONE. For example, phone " " with authoriz_state 1 trims
     * to empty and gives STATE_HAS_REAL_NAME. A null user keeps STATE_EMPTY_ALL.
     */
    public RealNameAndPhoneDialog(@NonNull Context context,
                                  String accessToken,
                                  OnResultListener onResultListener,
                                  int strict) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.strict = strict;
        XDUser xdUser = XDUser.getUser();
        if (xdUser != null) {
            String phone = xdUser.getPhone();
            if (phone != null && phone.trim().length() > 0) {
                state = STATE_HAS_PHONE;
            } else if (xdUser.getAuthoriz_state() > 0) {
                state = STATE_HAS_REAL_NAME;
            }
        }

        // Closes the platform's countdown popup as soon as this dialog appears.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                XDPlatform.dismissCountTimePopSimple();
            }
        });

        // With this set, the system back key and outside touches do not close the dialog. Only its
        // own close, back and finish buttons dismiss it.
        setCancelable(false);
    }

    public RealNameAndPhoneDialog(@NonNull Context context,
                                  String accessToken,
                                  OnResultListener onResultListener,
                                  int strict,
                                  BackPressListener backPressListener) {
        // Fields set after the chained constructor still take effect, because onCreate reads them
        // only when the dialog is first shown.
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
    }

    public RealNameAndPhoneDialog(@NonNull Context context,
                                  String accessToken,
                                  OnResultListener onResultListener,
                                  int strict,
                                  BackPressListener backPressListener,
                                  boolean showClose) {
        // Same chaining as above. showClose must be set before show() so that onCreate sees it.
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
        this.showClose = showClose;
    }

    /**
     * 指定初始状态
     * @param context
     * @param accessToken
     * @param onResultListener
     * @param strict
     * @param state
     */
    public RealNameAndPhoneDialog(@NonNull Context context,
                                  String accessToken,
                                  OnResultListener onResultListener,
                                  int strict,
                                  int state) {
        this(context, accessToken, onResultListener, strict);
        // Replaces the state derived from the user. onCreate adds the two input pages only for the
        // three STATE_ constants. With any other value the pager holds just the success page.
        this.state = state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The header is hidden in every orientation. In portrait the logo is also hidden and a
        // negative top margin pulls the container up.
        super.onCreate(savedInstanceState);
        findViewById("header").setVisibility(View.GONE);

        // 竖屏时去掉顶部留白
        if(getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            findViewById("logo").setVisibility(View.GONE);
            View container = findViewById("container");
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            // A negative margin of 15dp, converted by dpToPx. At density 2.0 this is -30 pixels.
            marginLayoutParams.topMargin = dpToPx(-15);
            container.setLayoutParams(marginLayoutParams);
        }

        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the lower input fields
        // and buttons stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(Res.layout(getContext(), "viewpage_name_phone_container"));

        LinearLayout llContainer = (LinearLayout) findViewById("ll_vp_container");
        RadioButton step1 = (RadioButton) findViewById("rb_auth_step1");
        RadioButton step2 = (RadioButton) findViewById("rb_auth_step2");
        RadioButton step3 = (RadioButton) findViewById("rb_auth_step3");
        RadioButton line1 = (RadioButton) findViewById("rb_auth_line1");
        RadioButton line2 = (RadioButton) findViewById("rb_auth_line2");
        tv_step1 = (TextView) findViewById("tv_auth_step1");
        tv_step2 = (TextView) findViewById("tv_auth_step2");
        bt_close = (ImageView) findViewById("iv_auth_close");
        if (showClose) {
            bt_close.setClickable(true);
            bt_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Result codes on close: strict 2 and any value other than 1 or 3 report 2
                    // with an empty message; strict 1 or 3 report 5 "REALNAME_CANCEL". A null
                    // listener hears nothing, and the dialog still closes.
                    if(strict==2){
                        if (onResultListener != null) {
                            onResultListener.onResult(2, "");
                        }
                        dismiss();
                    }else if(strict==1||strict==3){
                        //实名回调，取消
                        if (onResultListener != null) {
                            onResultListener.onResult(5, "REALNAME_CANCEL");
                        }
                        dismiss();
                    }else{
                        if (onResultListener != null) {
                            onResultListener.onResult(2, "");
                        }
                        dismiss();
                    }
                }
            });
        } else {
            bt_close.setVisibility(View.INVISIBLE);
        }

        bt_back = (ImageView) findViewById("iv_auth_back");
        // The back button starts visible only when a BackPressListener was supplied. Otherwise it
        // first appears when page 1 is reached in STATE_EMPTY_ALL.
        if (backPressListener != null) {
            resetBackState(true);
        } else {
            resetBackState(false);
        }

        // Tapping the tip row toggles the explanatory popup. The keyboard is hidden first so the
        // popup is not covered.
        final View tip = findViewById("ll_auth_tip");
        tip.setClickable(true);
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View decorView = getWindow() == null ? null : getWindow().getDecorView();
                    if (decorView != null) {
                        imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                    }
                }

                // Orientation is read on every tap. The popup's size and background are fixed when
                // it is built, but its offsets use the current orientation.
                final int orientation = getContext().getResources().getConfiguration().orientation;
                if (popupWindow == null) {
                    popupWindow = new PopupWindow();

                    TextView textView;
                    // The four-argument TextView constructor that applies a style needs API 21.
                    // Older devices get a plain TextView with vertical scrollbars turned on by
                    // hand.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        textView = new TextView(getContext());
                        textView.setVerticalScrollBarEnabled(true);
                    } else {
                        textView = new TextView(getContext(), null, 0, Res.style("ViewWithScrollbars"));
                    }

                    // Landscape gets 330 by 125 dp and portrait gets 250 by 165 dp. The text then
                    // scrolls inside that fixed height.
                    int pw = dpToPx(330);
                    int ph = dpToPx(125);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        pw = dpToPx(250);
                        ph = dpToPx(165);
                    }

                    textView.setText("为响应《国家新闻出版署关于防止未成年人沉迷网络游戏的通知》，需要认证您的真实身份信息。您提供的真实身份信息将受到严格保护，仅用于防沉迷及未成年人限制充值功能的实现，不会用于其他用途，请您放心填写。如是非大陆用户，可联系客服协助登记。");
                    textView.setTextColor(Color.parseColor("#8c6a66"));
                    textView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                    // ScrollingMovementMethod lets the long notice scroll inside the fixed-height
                    // view instead of being cut off.
                    textView.setMovementMethod(ScrollingMovementMethod.getInstance());

                    if (orientation == Configuration.ORIENTATION_PORTRAIT)
                        textView.setBackgroundResource(Res.drawable("pop_real_bg_port"));
                    else
                        textView.setBackgroundResource(Res.drawable("pop_real_bg_land"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    textView.setLineSpacing(dpToPx(1), 1.0f);
                    // Tapping the text itself closes the popup, and tapping the tip row again also
                    // closes it.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                        }
                    });
                    textView.setOnTouchListener(new MoveDisClickTouchListener());
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ph));

                    popupWindow.setWidth(pw);
                    popupWindow.setHeight(ph);
                    popupWindow.setContentView(textView);

                    // With clipping off, the popup may be placed partly beyond the screen edges by
                    // the offsets below.
                    popupWindow.setClippingEnabled(false);
                    popupWindow.setOutsideTouchable(true);
                }

                // Acts as a toggle. Landscape places the popup 20dp right and 45dp up from the
                // tip. Portrait places it 70dp left and 5 raw pixels up, because -5 is not passed
                // through dpToPx.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                        popupWindow.showAsDropDown(tip, dpToPx(20), dpToPx(-45));
                    else
                        popupWindow.showAsDropDown(tip, dpToPx(-70), -5);
                }
            }
        });

        // The pages are inflated without a parent. The adapter attaches them to the pager when it
        // creates each item.
        View realNameView = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_realname"), null);
        View bindPhoneView = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_bind_phone"), null);
        View successView = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_auth_success"), null);

        // Page order is [real name, phone, success] for STATE_EMPTY_ALL and STATE_HAS_REAL_NAME,
        // and [phone, real name, success] for STATE_HAS_PHONE. The success page is always last, so
        // index 2 means done in every constant state.
        final List<View> viewList = new ArrayList<>();
        if(state==STATE_EMPTY_ALL||state==STATE_HAS_REAL_NAME){
            //vp0实名，vp1手机号
            viewList.add(realNameView);
            viewList.add(bindPhoneView);
        }else if(state==STATE_HAS_PHONE){
            tv_step1.setText("手机号");
            tv_step2.setText("身份证");
            //vp0手机号，vp1实名
            viewList.add(bindPhoneView);
            viewList.add(realNameView);
        }
        viewList.add(successView);
        // Pages change only through setCurrentItem calls, because this pager ignores swipes and
        // arrow keys.
        viewPager = new UnScrollViewPager(getContext());
        llContainer.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Only in STATE_EMPTY_ALL does tapping step 1 return from page 1 to page 0. In the other
        // states the first step is drawn as already completed.
        step1.setChecked(true);
        if(state==STATE_EMPTY_ALL){
            step1.setClickable(true);
            step1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager.getCurrentItem() == 1) {
                        viewPager.setCurrentItem(0);
                    }
                }
            });
        }else{
            step1.setBackgroundResource(Res.drawable("step_success"));
            step1.setText("");
            step1.setClickable(false);
        }

        step2.setClickable(false);
        line1.setClickable(false);
        line2.setClickable(false);
        step3.setClickable(false);

        // The adapter serves the three prebuilt views from viewList. Each view is its own key,
        // which matches the identity check in isViewFromObject.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // A destroyed page is only removed from the container. If instantiateItem runs
                // again for it, the lookups and listeners below are set up again and a new
                // VerificationHelper is created.
                container.removeView(viewList.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page view is added before the lookups because findViewById searches the
                // dialog's view tree. The page's children are found only once the page is
                // attached.
                container.addView(viewList.get(position));
                // Pages are matched by reference, not by position, because the index of each page
                // depends on the state.
                if (viewList.get(position) == realNameView) {
                    //实名认证
                    et_name = (EditText) findViewById("et_auth_name");
                    et_identifyNum = (EditText) findViewById("et_auth_number");
                    bt_name = (Button) findViewById("bt_nextStep1");
                    // In STATE_HAS_PHONE this page is the last input step, so its button submits
                    // right away instead of advancing.
                    if(state==STATE_HAS_PHONE){
                        bt_name.setText("提交");
                    }
                    bt_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            String name = et_name.getText().toString();
                            String identifyNum = et_identifyNum.getText().toString();
                            // Checks only lengths: the name needs at least 2 characters and the ID
                            // exactly 15 or 18. For example, a 2-character name with a
                            // 17-character ID shows the toast. In STATE_EMPTY_ALL this step sends
                            // nothing, and its values are sent later by addressAll.
                            if (name.length() >= 2 && (identifyNum.length() == 18 || identifyNum.length() == 15)) {
                                if(state==STATE_HAS_PHONE){//实名的绑定接口
                                    addressSingleRealName();
                                }else{
                                    viewPager.setCurrentItem(1);
                                }
                            } else {
                                Toast.makeText(getContext(), "请输入有效身份信息", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else if (viewList.get(position) == bindPhoneView) {//绑定手机
                    //电话
                    et_phone = (EditText) findViewById("et_auth_phone_number");
                    et_phone.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_phone.setMaxLines(1);

                    //区号
                    et_area = (EditText) findViewById("et_auth_country_code");
                    et_area.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_area.setMaxLines(1);
                    // The area code is limited to 4 characters and the phone and code fields to
                    // digits. Neither field has a length check here.
                    InputFilter[] filters = {new InputFilter.LengthFilter(4)};
                    et_area.setFilters(filters);

                    //验证码
                    et_code = (EditText) findViewById("et_auth_verify_code");
                    et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_code.setMaxLines(1);

                    //获取验证码
                    bt_phone = (Button) findViewById("bt_auth_verify_action");
                    //提交
                    bt_submit = (Button) findViewById("bt_auth_verify_submit");
                    // Wires the request-code button to the area and phone fields. A new helper is
                    // made each time this page is created.
                    VerificationHelper helper = new VerificationHelper(bt_phone, et_area,et_phone);
                    helper.setIsShiming(true, XDUser.getUser().getToken());
                    bt_submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String phoneNumber = et_phone.getText().toString();
                            String code = et_code.getText().toString();
                            // The 11-digit rule applies only when the trimmed area code is exactly
                            // "86". For example, area "86" with phone "1380013800" (10 digits) is
                            // rejected, while area "852" accepts any length, including empty. A
                            // non-empty code is required in every case.
                            if((et_area.getText().toString().trim().equals("86"))
                                    &&phoneNumber.length() != 11){//区号为86时按手机号位数判断
                                Toast.makeText(getContext(), "请输入有效手机号信息", Toast.LENGTH_SHORT).show();
                            } else if(code.length() == 0){
                                Toast.makeText(getContext(), "请输入有效手机验证码", Toast.LENGTH_SHORT).show();
                            } else {
                                // STATE_EMPTY_ALL sends name, ID and phone in a single request.
                                // The other state that reaches this page, STATE_HAS_REAL_NAME,
                                // sends only the phone.
                                if(state==STATE_EMPTY_ALL){//实名/手机号的绑定接口
                                    addressAll();
                                }else{//手机号的绑定接口
                                    addressSingleBindMobile();
                                }
                            }
                        }
                    });

                } else {
                    //认证成功
                    bt_finish = (Button) findViewById("bt_auth_finish");
                    // Reports 2 "REALNAME_SUBMIT_SUCCESS" whatever the strict value, asks for
                    // fresh user info, then closes.
                    bt_finish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onResultListener != null) {
                                onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
                            }
                            authorizationAntiAddiction();
                            dismiss();
                        }
                    });
                }
                return viewList.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        });

        // Keeps the step indicators and the back and close buttons in step with the current page.
        // The pager calls it for every setCurrentItem, including the initial jump at the end of
        // onCreate.
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On page 1 the phone field gets focus when that page is the phone page. In
                // STATE_EMPTY_ALL the back button is made visible so the user can return to page
                // 0.
                if(position==1){
                    step2.setChecked(true);
                    line1.setChecked(true);
                    if (viewList.get(1) == bindPhoneView && et_phone != null) {
                        et_phone.requestFocus();
                    }

                    if(state==STATE_EMPTY_ALL&&bt_back.getVisibility()==View.INVISIBLE){
                        resetBackState(true);
                    }
                }else if(position==0){
                    // Page 0 hides the back button unless a BackPressListener exists, in which
                    // case back closes the dialog from here.
                    step2.setChecked(false);
                    line1.setChecked(false);
                    if(backPressListener==null){
                        resetBackState(false);
                    }
                }else{
                    // The success page removes every way out except the finish button. Step 1,
                    // back and close are disabled and the tip is hidden.
                    step3.setChecked(true);
                    line2.setChecked(true);

                    //第三页，都不可以
                    step1.setClickable(false);
                    tip.setVisibility(View.GONE);

                    resetBackState(false);
                    // Non-default flows mark steps 2 and 3 with the completed drawable, matching
                    // how step 1 was drawn in onCreate.
                    if(state!=STATE_EMPTY_ALL){//非默认流程时，步骤2、3显示为完成
                        step2.setBackgroundResource(Res.drawable("step_success"));
                        step2.setText("");
                        step2.setClickable(false);
                        step3.setBackgroundResource(Res.drawable("step_success"));
                        step3.setText("");
                        step3.setClickable(false);
                    }

                    bt_close.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int scrollState) {
            }
        };
        viewPager.addOnPageChangeListener(onPageChangeListener);

        // Non-default states skip page 0, which holds the step the user already finished. The page
        // listener is registered above, so this jump also updates the indicators.
        if(state!=STATE_EMPTY_ALL){
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Shows or hides the back button. When shown, a tap goes from page 1 back to page 0 in
     * STATE_EMPTY_ALL. Anywhere else it calls BackPressListener and dismisses without reporting to
     * onResultListener.
     */
    private void resetBackState(boolean canBack){
        if(canBack){
            bt_back.setVisibility(View.VISIBLE);
            bt_back.setClickable(true);
            if(addressBackListener==null){
                addressBackListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewPager.getCurrentItem() == 1&&state==STATE_EMPTY_ALL) {//已经在第二页，并且先实名后手机号，就回到第一页
                            viewPager.setCurrentItem(0);
                        } else {
                            if(backPressListener!=null){
                                backPressListener.onBack();
                            }
                            dismiss();
                        }
                    }
                };
            }
            bt_back.setOnClickListener(addressBackListener);
        }else{
            bt_back.setVisibility(View.INVISIBLE);
            bt_back.setClickable(false);
        }
    }

    /**
     * Nothing is shown when there is no user, or when the user is verified and has a non-empty
     * phone. Unlike the constructor, this check does not trim the phone, so a phone of " " still
     * opens the dialog.
     */
    public static void openRealNameAndPhoneDialog(){
        final XDUser user = XDUser.getUser();

        if(user==null){
            Log.d(TAG," openRealNameAndPhoneDialog() return user = "+user);
            return;
        }

        if (user.getAuthoriz_state() > 0 && (user.getPhone()!=null&&user.getPhone().length()>0)) {
            Log.d(TAG," openRealNameAndPhoneDialog() return user = "+user);
            return;
        }

        // The dialog is built and shown on the current activity's UI thread. Any exception during
        // that is only printed, and no result is reported.
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(),
                            XDUser.getUser().getToken(), new OnResultListener() {
                        @Override
                        public void onResult(int code, String msg) {
                            // Maps dialog results to platform codes: 2 becomes 25 with an empty
                            // message, and anything else becomes 26 with the message. With strict
                            // 3, closing gives 5 "REALNAME_CANCEL", which becomes 26
                            // "REALNAME_CANCEL". Finishing gives 2, which becomes 25.
                            if (code == 2) {
                                XDPlatform.getLis().onResult(25,"");
                            } else {
                                XDPlatform.getLis().onResult(26,msg);
                            }
                        }
                    }, 3);
                    setReference(realNameAndPhoneDialog);
                    realNameAndPhoneDialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as the no-argument version but with a chosen strict value. With strict 2, closing
     * reports 2, which maps to 25 just as a finished flow does.
     */
    public static void openRealNameAndPhoneDialog(final int strict){
        final XDUser user = XDUser.getUser();

        if(user==null){
            Log.d(TAG," openRealNameAndPhoneDialog() return user = "+user);
            return;
        }

        if (user.getAuthoriz_state() > 0 && (user.getPhone()!=null&&user.getPhone().length()>0)) {
            Log.d(TAG," openRealNameAndPhoneDialog() return user = "+user);
            return;
        }

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(),
                            XDUser.getUser().getToken(), new OnResultListener() {
                        @Override
                        public void onResult(int code, String msg) {
                            if (code == 2) {
                                XDPlatform.getLis().onResult(25,"");
                            } else {
                                XDPlatform.getLis().onResult(26,msg);
                            }
                        }
                    }, strict);
                    setReference(realNameAndPhoneDialog);
                    realNameAndPhoneDialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike the overloads above, it answers the caller with 2 "" when no dialog is needed, so
     * both early returns still produce a result.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener,
                                        final int strict){
        final XDUser user = XDUser.getUser();

        if(user==null){
            Log.d(TAG," openRealNameAndPhoneDialog() return user = "+user);
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            return;
        }

        if (user.getAuthoriz_state() > 0 && (user.getPhone()!=null&&user.getPhone().length()>0)) {
            Log.d(TAG," openRealNameAndPhoneDialog() return user = "+user);
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            return;
        }

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(),
                            XDUser.getUser().getToken(), onResultListener, strict);
                    setReference(realNameAndPhoneDialog);
                    realNameAndPhoneDialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 支持自定义返回事件。
     * @param onResultListener
     * @param strict
     * @param backPressListener 不为null时显示返回按钮，返回时回调
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener,
                                        final int strict,
                                        final BackPressListener backPressListener){
        // Same gate and early results as the listener overload. The BackPressListener makes the
        // back button visible from page 0 and is called when back closes the dialog.
        final XDUser user = XDUser.getUser();

        if(user==null){
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            Log.d(TAG," openRealNameAndPhoneDialog return user = "+user);
            return;
        }

        if (user.getAuthoriz_state() > 0 && (user.getPhone()!=null&&user.getPhone().length()>0)) {
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }

            Log.d(TAG," openRealNameAndPhoneDialog return user = "+user);
            return;
        }

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(),
                                XDUser.getUser().getToken(), onResultListener, strict, backPressListener);
                        setReference(realNameAndPhoneDialog);
                        realNameAndPhoneDialog.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
            }
        });
    }

    /**
     *
     * @param onResultListener
     * @param strict
     * @param backPressListener
     * @param showClose true时显示关闭按钮
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener,
                                        final int strict,
                                        final BackPressListener backPressListener,
                                        final boolean showClose){
        // Adds showClose to the previous overload. With false the close button is hidden, and only
        // back, when a listener is given, or finish can close the dialog.
        final XDUser user = XDUser.getUser();

        if(user==null){
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            Log.d(TAG," openRealNameAndPhoneDialog return user = "+user);
            return;
        }

        if (user.getAuthoriz_state() > 0 && (user.getPhone()!=null&&user.getPhone().length()>0)) {
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }

            Log.d(TAG," openRealNameAndPhoneDialog return user = "+user);
            return;
        }

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(),
                            XDUser.getUser().getToken(), onResultListener, strict, backPressListener, showClose);
                    setReference(realNameAndPhoneDialog);
                    realNameAndPhoneDialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Decides from the supplied JSON rather than from XDUser, then reports 2 "" on the calling
     * thread if both steps are done. Otherwise it shows the dialog on the UI thread with the given
     * context.
     */
    public static void checkRealName(final Context context,
                                     JSONObject userInfo,
                                     final OnResultListener onResultListener,
                                     final int strict) {
        try {
            boolean hasRealAuth = false;
            boolean hasMobile = false;

            // A missing "authoriz_state" or "phone" key, or a JSON null phone, counts as not done.
            // An existing key with the wrong type throws JSONException, which is reported as code 6.
            if (userInfo.has("authoriz_state")) {
                if (userInfo.getInt("authoriz_state") > 0) {
                    hasRealAuth = true;
                }
            }

            // isNull is true for both a missing key and a JSON null, so either leaves hasMobile
            // false.
            if (!userInfo.isNull("phone")) {
                if(userInfo.getString("phone").length()>0){
                    hasMobile = true;
                }
            }

            if (hasMobile&&hasRealAuth) {
                onResultListener.onResult(2, "");
            } else {
                // The token comes from XDUser, not from userInfo. Dialogs opened here are not
                // stored by setReference, so setCloseUnable and currentIsShowing do not see them.
                final String accessToken = XDUser.getUser().getToken();
                ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(strict==1||strict==3){
                                RealNameAndPhoneDialog dialog = new RealNameAndPhoneDialog(context,accessToken,onResultListener,strict);
                                dialog.show();
                            }else{
                                RealNameAndPhoneDialog dialog = new RealNameAndPhoneDialog(context,accessToken,onResultListener,strict);
                                dialog.show();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reports code 6 only for JSON type errors. Exceptions while building or showing the
            // dialog are printed inside the Runnable and produce no result.
            onResultListener.onResult(6,"Real name verify failed.");
        }
    }

    /**
     * Asks the login service for user info again after a successful flow, passing null for both
     * arguments.
     */
    private void authorizationAntiAddiction(){
        new XDLoginService().getUserInfo(null,null);
    }

    /**
     * Combined request for STATE_EMPTY_ALL. It needs the real-name and phone pages to have been
     * created so that all five input fields are non-null.
     */
    private void addressAll() {
        String realName = et_name.getText().toString();
        String identifyNum = et_identifyNum.getText().toString();
        String phone = et_phone.getText().toString();
        String area = et_area.getText().toString();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("realname", realName);
            jsonObject.put("realid", identifyNum);
            jsonObject.put("mobile", phone);
            jsonObject.put("area_code", area);
            jsonObject.put("access_token", accessToken);
            jsonObject.put("code",et_code.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onSubmit(jsonObject);
    }

    /**
     * Shared sender for all three request kinds. The progress bar is dismissed in every callback,
     * both success and failure.
     */
    private void onSubmit(JSONObject jsonObject) {
        jsonObject.optString("mobile");
        XDPlatform.showProgressBar(getContext());

        XDHTTPService.post_(URL, jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFail(int statusCode, String errDesc) {
                XDPlatform.dismissProgressBar();
                XDView.alert(getContext(), "认证失败");
            }

            @Override
            public void onSuccess(final JSONObject response) {
                // Set after every successful request, the phone-only request included. The new
                // user info is taken from the response's "userInfo" field, as a string.
                XDUser.setAuthoriz_state(1);

                XDUser.getUser().setUserInfo(response.optString("userInfo"));

                XDPlatform.dismissProgressBar();
                // Success always lands on index 2, the success page, for every state constant.
                viewPager.setCurrentItem(2);
            }

            @Override
            public void onFail(int statusCode, JSONObject response) {
                XDPlatform.dismissProgressBar();
                // A JSON failure shows the server's "error_description" when present, otherwise
                // this fallback. A non-JSON failure always shows the generic "认证失败" alert.
                String prompt = "信息有误";
                try {
                    prompt = response.getString("error_description");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                XDView.alert(getContext(), prompt);
            }
        });
    }

    /**
     * Name-only request used in STATE_HAS_PHONE. The body carries name, ID and token but no phone
     * or code.
     */
    private void addressSingleRealName(){
        XDPlatform.showProgressBar(getContext());

        String realName = et_name.getText().toString();
        String identifyNum = et_identifyNum.getText().toString();
        XDUser xdUser = XDUser.getUser();
        if(xdUser!=null){
            xdUser.isGuester();
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("realname", realName);
            jsonObject.put("realid", identifyNum);
            jsonObject.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onSubmit(jsonObject);
    }

    /**
     * Phone-only request used in STATE_HAS_REAL_NAME. The body carries phone, area code,
     * verification code and token.
     */
    private void addressSingleBindMobile(){
        XDPlatform.showProgressBar(getContext());

        JSONObject jsonObject = new JSONObject();

        String phone = et_phone.getText().toString();

        try {
            jsonObject.put("mobile", phone);
            jsonObject.put("area_code", et_area.getText().toString());
            jsonObject.put("access_token", accessToken);
            jsonObject.put("code",et_code.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onSubmit(jsonObject);
    }

    /**
     * Inner class of the dialog, so each instance holds a reference to its dialog.
     */
    class UnScrollViewPager extends ViewPager{
        public UnScrollViewPager(Context context) {
            super(context);
        }

        /**
         * Returning false from both touch methods means swipes never change pages.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            //禁止手势滑动翻页
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        /**
         * Returning false blocks keyboard and D-pad page changes too.
         */
        @Override
        public boolean arrowScroll(int direction) {
            return false;
        }
    }

    /**
     * Clearing the old reference only drops the weak link. An older dialog that is still showing
     * stays open.
     */
    private static void setReference(RealNameAndPhoneDialog realNameAndPhoneDialog){
        if(realNameAndPhoneDialogWeakReference!=null){
            realNameAndPhoneDialogWeakReference.clear();
        }
        realNameAndPhoneDialogWeakReference = new WeakReference<>(realNameAndPhoneDialog);
    }

    /**
     * Posted to the platform activity's UI thread. It hides and disables back and close on the
     * tracked dialog only if that dialog is still alive and showing, and nothing happens before
     * onCreate has assigned the buttons.
     */
    public static void setCloseUnable(){
        XDPlatform.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (realNameAndPhoneDialogWeakReference != null) {
                    RealNameAndPhoneDialog dialog = realNameAndPhoneDialogWeakReference.get();
                    if (dialog != null && dialog.isShowing()) {
                        if (dialog.bt_back != null && dialog.bt_close != null) {
                            dialog.bt_back.setVisibility(View.INVISIBLE);
                            dialog.bt_close.setVisibility(View.INVISIBLE);

                            dialog.bt_close.setClickable(false);
                            dialog.bt_back.setClickable(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * True only for a live, showing dialog opened by an open method. Dialogs built directly or
     * through checkRealName are never tracked.
     */
    public static boolean currentIsShowing(){
        if(realNameAndPhoneDialogWeakReference!=null){
            RealNameAndPhoneDialog dialog = realNameAndPhoneDialogWeakReference.get();
            if(dialog!=null&&dialog.isShowing()){
                return true;
            }
        }
        return false;
    }

    /**
     * The cast drops the fraction toward zero. For example, 125dp at density 1.5 is 187.5, which
     * becomes 187, and -15dp becomes -22.
     */
    private int dpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Supplying one makes the back button visible from the first page. onBack is called just
     * before the dialog dismisses.
     */
    public interface BackPressListener{
        void onBack();
    }
}
