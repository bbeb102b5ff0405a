/*
 * Shows a payment dialog for one order, then runs the payment through Alipay's PayTask or a Ping++
 * charge, and reports the outcome through XDPlatform.triggerPurchase. onCreate reads the order
 * JSON from the "orderInfo" intent extra and fills in the user name, avatar, amount and product.
 * Each pay button calls submit, which hands the order to an IPayChannel. The static startAlipay
 * flow creates a server order, then either signs it and runs PayTask on a worker thread (the
 * result goes to mHandler) or fetches a charge and posts it to pingxxHandler. The static STEP
 * counter is written by the click, onStop and the no-Alipay branch, and read by the signing
 * callback and onDestroy, so these steps depend on the order in which they happen.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.Pingpp;
import com.tds.common.widgets.image.ImageTarget;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class XDPayActivity extends BaseActivity {
    private boolean is3rdPaying = false; //标记是否在调起第三方支付
    /**
     * Posted by submit three seconds after both pay buttons are disabled, so a second tap can't
     * start another payment during that time.
     */
    Runnable mRunnable=new Runnable(){    //设置定时器让按钮可以点击
        @Override
        public void run() {
            payAlipay.setEnabled(true);   //设置payAlipay 可点击
            payWechat.setEnabled(true);   //设置payWechat 可点击
        }

    };
    /**
     * 支付来源的请求码
     */
    public static final int REQUEST_CODE_PAYMENT = 20001;
    private static final int RQF_PAY = 1;
    private static final int RQF_LOGIN = 2;
    private static final int READY_PAY = 0;
    private static final int START_PAY = 1;
    private static final int PAYING_SWITCH_TO_BACKGROUND = 2;
    private static final int PAYING_ALIPAY_NOT_INSTALL = 3;
    /**
     * Charge endpoint used by both getCharge and getPingxxCharge; it is public and non-final, so
     * callers can change it before a charge is requested.
     */
    public static String URL = "https://api.paysdk.example/v1/sdk/pingpp_charge";
    /**
     * Static and replaced by each onCreate, so it always holds the order of the most recently
     * created dialog; both pay listeners pass it to submit.
     */
    static JSONObject orderInfo;
    /**
     * getCharge sends its ordinal as the message what, which pingxxHandler compares with
     * ChannelEnum.WX.ordinal().
     */
    public static ChannelEnum payMethod = ChannelEnum.WX;
    /**
     * Static, so the pay stage survives across activity instances and is shared with the static
     * order and signing callbacks; only onDestroy resets it to 0.
     */
    private static AtomicInteger STEP = new AtomicInteger(0); //标记支付进程，0代表准备支付， 1代表开始支付， 2代表开始支付时切换到了后台， 3代表未安装支付宝
    /**
     * Bound to the main looper, so charge JSON from network callbacks on any thread reaches
     * Pingpp.createPayment on the UI thread; onCreate also exposes it as XDPlatform.pingxxHandler.
     */
    private static final Handler pingxxHandler = new Handler (Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            String jsonmessage = (String) msg.obj;

            // The WeChat fallback runs only when what equals the WX ordinal and pingpp_wx_status
            // is false; it reports code 18 and then hands the charge JSON to payWithWX instead of
            // Ping++.
            if(msg.what == ChannelEnum.WX.ordinal() && !XDPlatform.pingpp_wx_status){
                XDPlatform.getLis().onResult(18, "内部请求错误");
                XDPlatform.getInstance().payWithWX(XDPlatform.getActivity(), jsonmessage);
            }
            else
                Pingpp.createPayment(ActivityManager.getInstance().currentActivity(), jsonmessage);

        }
    };

    private Context mContext;

    private ViewGroup layout_start;

    /**
     * Receives the Alipay status string from the PayTask worker thread in gotoAlipay, as a
     * START_PAY message.
     */
    @SuppressLint("HandlerLeak")
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a String for both cases, because it is wrapped in a Result before
            // the switch.
            Result resultObj = new Result((String) msg.obj);

            switch (msg.what) {
                case START_PAY:
                    String resultStatus = resultObj.getResult();
                    // Only status "9000" is forwarded as-is to triggerPurchase; any other status,
                    // including "4000" from a failed PayTask, is reported as "cancel".
                    if (resultStatus.equals("9000")) {
                        ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                        XDPlatform.getInstance().triggerPurchase("9000");
                    } else {
                        XDPlatform.getInstance().triggerPurchase("cancel");
                        System.out.println("支付宝关闭充值界面");
                        if (resultStatus.equals("8000")) {

                        }
                    }
                    // Both branches end here: the progress bar is dismissed and the dialog is
                    // finished whatever the status was.
                    XDPlatform.dismissProgressBar();
                    ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                    break;
                case PAYING_SWITCH_TO_BACKGROUND:
                    Toast.makeText(XDPlatform._context, resultObj.getResult(), Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Registers this handler before any charge can be requested, so that XDPlatform can route
        // charge JSON through it.
        XDPlatform.pingxxHandler = pingxxHandler;
        ActivityManager.getInstance().addActivity(this);
        // Two layouts are supported, and each one uses its own view ids; every lookup below must
        // use the ids of the layout chosen here.
        if (SpecialGameUtil.isTapTapGame()) {
            setContentView(Res.layout("dialog_pay"));
        } else {
            setContentView(Res.layout("pay"));
        }

        // The window size is the XD window size in dp times the transform scale, converted to px;
        // dimAmount 0 keeps whatever is behind the window from being darkened.
        float scaleRate = XDView.getTransformScale();
        layout_start = (ViewGroup) findViewById(Res.id("payLayout"));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = DensityUtil.dp2px(this, (float)XDView.getXDWindowSize().heightPixels * scaleRate);
        params.width = DensityUtil.dp2px(this, (float)XDView.getXDWindowSize().widthPixels * scaleRate);
        params.alpha = 1.0f;
        params.dimAmount = 0.0f;
        getWindow().setAttributes(params);

        // When the unscaled window is larger than the screen along its long axis, the scale pivot
        // moves back by the overflow. For example, a 400dp height at density 2 gives 800px on a
        // 720px screen, so the shift is 80 and pivotY is 360 - 80 = 280.
        if(XDView.isLandscape){
            if(DensityUtil.dp2px(this, (float)XDView.getXDWindowSize().heightPixels) > XDView.getScreenSize().heightPixels){
                float shiftValue = DensityUtil.dp2px(this, (float)XDView.getXDWindowSize().heightPixels) - XDView.getScreenSize().heightPixels;
                layout_start.setPivotX(DensityUtil.dp2px(this, (float)XDView.getXDWindowSize().widthPixels)/2);
                layout_start.setPivotY(XDView.getScreenSize().heightPixels/2 - shiftValue);
            }
        }else{
            if(DensityUtil.dp2px(this, (float)XDView.getXDWindowSize().widthPixels) > XDView.getScreenSize().widthPixels){
                float shiftValue = DensityUtil.dp2px(this, (float)XDView.getXDWindowSize().widthPixels) - XDView.getScreenSize().widthPixels;
                layout_start.setPivotX(XDView.getScreenSize().widthPixels/2 - shiftValue);
                layout_start.setPivotY(DensityUtil.dp2px(this, (float)XDView.getXDWindowSize().heightPixels)/2);
            }
        }

        // The same scale is applied to both axes, around the pivot chosen above (or the view's
        // default pivot when no overflow was found).
        layout_start.setScaleX(scaleRate);
        layout_start.setScaleY(scaleRate);

        // The two layouts use different widget types (ImageButton or ImageView, and LinearLayout
        // or ImageView); the fields are declared as ImageView and View so that either layout fits.
        if (SpecialGameUtil.isTapTapGame()) {
            close = (ImageView) findViewById(Res.id("close"));
            userName = (TextView) findViewById(Res.id("tv_name"));
            amount = (TextView) findViewById(Res.id("tv_money_value"));
            productName = (TextView) findViewById(Res.id("tv_store_value"));
            logo = (ImageView) findViewById(Res.id("iv_header"));
            payAlipay = (ImageView) findViewById(Res.id("iv_alipay"));
            payWechat = (ImageView) findViewById(Res.id("iv_wxpay"));
        } else {
            close = (ImageButton) findViewById(Res.id("pay_close"));
            userName = (TextView) findViewById(Res.id("pay_username"));
            amount = (TextView) findViewById(Res.id("pay_amount"));
            productName = (TextView) findViewById(Res.id("pay_productName"));
            logo = (ImageView) findViewById(Res.id("pay_protrait"));
            payAlipay = (LinearLayout) findViewById(Res.id("pay_alipay_commit"));
            payWechat = (LinearLayout) findViewById(Res.id("pay_wechat_commit"));
        }

        // Shows a bundled default portrait right away, so the logo is never empty while the remote
        // avatar loads or if it fails.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), Res.drawable("xd_default_portrait"));
        logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bm, DensityUtil.dp2px(mContext, 8f)));



        // The avatar id falls back to getID() when the XD id is null or empty.
        String portrait_id = XDUser.getUser().getXdId();
        if (portrait_id == null || portrait_id.length() == 0)
            portrait_id = XDUser.getUser().getID();
        // Guest users get no remote avatar; for other users the circular avatar replaces the
        // default only if both the bitmap and the logo view are non-null.
        if (!XDUser.getUser().isGuester()) {
            String iconUrl = "https://forum.paysdk.example/ucenter/avatar.php?uid=" + portrait_id;
            XDHTTPService.getImage(iconUrl, new ImageTarget() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (XDPayActivity.this.logo != null && bitmap != null)
                        XDPayActivity.this.logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(mContext, 2f)));
                }

                @Override
                public void onFailure(Throwable e) {
                    e.printStackTrace();
                }
            });
        }

        XDLoginService.fetchAutoLoginUrl();

        try {
            // Guests are labelled with a fixed string instead of a user name; an exception here is
            // only printed, so the rest of the setup still runs.
            if (XDUser.getUser().isGuester()) {
                userName.setText("游客账号");
            } else {
                userName.setText(XDUser.getUserName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // amount is a whole number in hundredths shown as yuan: for example, "600" gives 600 /
            // 100f = 6.0, shown as "6.0元".
            orderInfo = new JSONObject(getIntent().getStringExtra("orderInfo"));   //取出支付订单信息

            amount.setText(Integer.valueOf(orderInfo.getString("amount")) / 100f + "元");   //设置订单价格

            // An empty product_name leaves the layout's default text in place.
            String product_name = orderInfo.getString("product_name");          //从订单中取出商品名
            if (product_name != null && product_name.length() != 0)
                productName.setText(product_name);      //设置商品名
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Accepts either close id, so one listener serves both layouts; the dialog finishes before
        // "cancel" is reported.
        OnClickListener closeListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int res_id = v.getId();
                if (res_id == Res.id("close") || res_id ==  Res.id("pay_close")) {
                    close();
                    overridePendingTransition(0, 0);
                    XDPlatform.getInstance().triggerPurchase("cancel");
                }
            }
        };

        close.setOnClickListener(closeListener);


        if(SpecialGameUtil.isTapTapGame()) {
            // When there is no Ping++ app id or WeChat is not installed, the WeChat button is
            // hidden and the Alipay button is widened to 210x32 dp with a large image.
            if (XDPlatform.getPingppAppId().isEmpty() || !WXAPIHelper.getWxApi().isWXAppInstalled()) {
                LinearLayout.LayoutParams alipayParams = (LinearLayout.LayoutParams) payAlipay.getLayoutParams();
                alipayParams.width = DimenUtil.dip2px(this,210);
                alipayParams.height= DimenUtil.dip2px(this,32);
                payAlipay.setLayoutParams(alipayParams);
                ((ImageView)payAlipay).setImageResource(Res.drawable(this, "ali_pay_large"));
                payWechat.setVisibility(View.GONE);
                payAlipay.setVisibility(View.VISIBLE);
            } else {
                payAlipay.setVisibility(View.VISIBLE);
                payWechat.setVisibility(View.VISIBLE);
            }

            // The progress bar is shown and the layout is hidden before submit, so the dialog
            // stays hidden while a third-party payment runs; only the WeChat path sets
            // isIn3rdActivity.
            OnClickListener payListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int res_id = v.getId();
                    XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待支付平台完成支付", false, false);
                    layout_start.setVisibility(View.INVISIBLE);
                    if (res_id == Res.id("iv_alipay")) {
                        submit(new Alipay(), orderInfo);
                    } else if (res_id == Res.id("iv_wxpay")){
                        submit(new WeChat(), orderInfo);
                        XDPlatform.isIn3rdActivity = true;
                    }
                    // The click also marks the pay as started, which onStop, onDestroy and the
                    // order-signing callback rely on.
                    STEP.set(START_PAY);
                }
            };

            payAlipay.setOnClickListener(payListener);
            payWechat.setOnClickListener(payListener);

        }else {
            // The same WeChat check as above; this layout only hides the WeChat button and the
            // recommendation marker.
            if (XDPlatform.getPingppAppId().isEmpty() || !WXAPIHelper.getWxApi().isWXAppInstalled()) {
                payWechat.setVisibility(View.GONE);
                ((ImageView) findViewById(Res.id("pay_recommand"))).setVisibility(View.GONE);
            }

            OnClickListener payListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int res_id = v.getId();
                    XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待支付平台完成支付", false, false);
                    layout_start.setVisibility(View.INVISIBLE);
                    if (res_id == Res.id("pay_alipay_commit")) {
                        submit(new Alipay(), orderInfo);
                    } else if (res_id == Res.id("pay_wechat_commit")) {
                        submit(new WeChat(), orderInfo);
                        XDPlatform.isIn3rdActivity = true;
                    }
                    STEP.set(START_PAY);
                }
            };
            payAlipay.setOnClickListener(payListener);
            payWechat.setOnClickListener(payListener);
        }

    }

    TextView userName;
    TextView amount;
    TextView productName;
    ImageView logo;
    ImageView close;
    View payAlipay;
    View payWechat;


    /**
     * Finishes through ActivityManager, which finishes the dialog by class rather than this exact
     * instance; any exception is printed and swallowed.
     */
    public void close() {
        try {
            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables both buttons before paying, and mRunnable enables them again three seconds later
     * whether or not the payment has finished.
     */
    void submit(IPayChannel channel, JSONObject data) {
        payAlipay.setEnabled(false);   //设置支付宝支付按钮为不可点击，
        payWechat.setEnabled(false);   //设置微信支付按钮为不可点击
        Handler handler = new Handler();
        handler.postDelayed(mRunnable,3000);        //3秒钟后恢复支付宝和微信支付按钮
        channel.pay(data);
    }


    /**
     * Handles only Ping++ results; the progress bar is always dismissed and isIn3rdActivity
     * cleared, but the result is read and the dialog closed only when the result code is
     * RESULT_OK.
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            Log.e("PAY", "requestCode : " + requestCode);
            if (resultCode == Activity.RESULT_OK) {
                // Ping++ returns its outcome as the "pay_result" string extra, with optional
                // "error_msg" and "extra_msg" details.
                String result = data.getExtras().getString("pay_result");
                Log.e("PayActivity", result);
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg");

                Log.e("sdklib", "pay result:" + result + "; errorMsg :" + errorMsg + "; extraMsg: " + extraMsg);
                String msg = "";
                if (result.equals("success")) {
                    msg = "支付成功";
                } else if (result.equals("cancel")) {
                    msg = "支付取消";
                } else if (result.equals("invalid")) {
                    msg = "请先安装微信";
                } else {
                    msg = "支付失败";
                }
                // Only "success" and "cancel" reach triggerPurchase; "invalid" and every other
                // result close the dialog without a purchase callback.
                if(result.equals("success"))
                    XDPlatform.getInstance().triggerPurchase(result);
                else if(msg.equals("支付取消")){
                    System.out.println("取消微信支付");
                    XDPlatform.getInstance().triggerPurchase("cancel");
                }
                this.close();
            }
        }
    }

    /**
     * Runs the payment-result handling before passing the call up to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests a charge and posts it to pingxxHandler tagged with payMethod's ordinal; both
     * failure overloads report code 18, dismiss the progress bar and finish the dialog.
     */
    public void getCharge(JSONObject jsonData) {
        XDServerService.getPingxxCharge(URL, jsonData, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject result) {
                Message message = new Message();
                message.what = payMethod.ordinal();
                message.obj = result.toString();
                pingxxHandler.sendMessage(message);
            }

            @Override
            public void onFail(int errorCode, JSONObject result) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }
        });
    }

    /**
     * context must be an Activity, because it is cast to one to reach the window manager.
     */
    protected static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Flattens the order JSON into a string map and runs the same flow as startAlipay.
     */
    public static void payForAlipay(JSONObject order) {
        Map<String, String> arg = XDPlatform.jsonToMap(order);
        startAlipay(arg);
    }

    /**
     * Creates a server order from the map, then picks the payment route from "paymentType" inside
     * the order-created callback.
     */
    public static void startAlipay(Map<String, String> arg) {

        // "amount" must be a numeric string; a missing or non-numeric value throws before any
        // request is made.
        final int amount = Integer.valueOf(arg.get("amount"));
        final String appid = arg.get("appid");
        final String appkey = arg.get("appkey");

        final String product_name = arg.get("product_name");
        String orderid = arg.get("orderid");
        String ext = arg.get("ext");
        String sid = arg.get("sid");
        String product_id = arg.get("product_id");
        String role_id = arg.get("role_id");
        String sub = arg.get("subPayment");
        final String pt = arg.get("paymentType");


        // appid and orderid are always sent; each optional field is added only when it is non-null
        // and not empty.
        Map<String, String> xdsdk = new HashMap<String, String>();
        xdsdk.put("appid", appid);
        xdsdk.put("orderid", orderid);

        if (ext != null && !ext.equals("")) {
            // An ext longer than 512 characters fails the pay here, before any order is created.
            if (ext.length() > 512) {
                Log.v("XDSDK", "EXT length out of range. check it again!");
                XDPlatform.getLis().onResult(18, "参数错误");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                return;
            }
            xdsdk.put("ext", ext);
        }
        if (sid != null && !sid.equals("")) {
            xdsdk.put("sid", sid);
        }
        if (product_id != null && !product_id.equals("")) {
            xdsdk.put("product_id", product_id);
        }
        if(role_id != null && !role_id.equals("")) {
            xdsdk.put("role_id", role_id);
        }
        // A null or empty paymentType is not sent, and the callback below treats it the same as
        // "alipay".
        if (pt != null && !pt.equals("")) {
            xdsdk.put("paymentType", pt);
        }
        if (sub != null && !sub.equals("")) {
            xdsdk.put("subPayment", sub);
        }
        // In emulator mode, subPayment is always overwritten with "emulator", even if the caller
        // supplied one.
        if(XDCore.isEmulatorPay()){
            xdsdk.put("subPayment", "emulator");
        }

        // Adds appid, appkey and the product name to the server's order before it is signed or
        // charged; a JSONException here is only printed, and routing still goes ahead.
        XDNotification.CreateOrder callback = new XDNotification.CreateOrder() {

            @Override
            public void loaded(JSONObject jsonData) {
                try {
                    jsonData.put("appid", appid);
                    jsonData.put("appkey", appkey);
                    if(product_name != null && product_name.length() != 0)
                    jsonData.put("Product_Name", product_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The emulator route and the no-Alipay route both pay through the auto-login URL,
                // using the server order "id".
                if(XDCore.isEmulatorPay()){
                    try {
                        XDLoginService.fetchAutoLoginUrlandPay(jsonData.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if (pt == null || pt.equals("alipay")) {
                    if(checkAliPayInstalled(XDPlatform._context))
                        gotoAlipay(jsonData);
                    else{
                        try {
                            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                            XDLoginService.fetchAutoLoginUrlandPay(jsonData.getString("id"));
                            // Setting STEP to 3 after the dialog is finished stops onStop from
                            // overwriting it and keeps onDestroy from clearing the stage.
                            STEP.set(PAYING_ALIPAY_NOT_INSTALL);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else if (pt.equals("pingpp")){
                    JSONObject req = new JSONObject();
                    try {
                        //拼凑订单数据
                        req.put("client_id", appid);
                        req.put("order_id", jsonData.get("id"));
                        if(product_name != null && product_name.length() != 0)
                            req.put("subject", product_name);
                        req.put("body", "xdcom");
                        req.put("access_token", XDUser.getUser().getToken());
                        req.put("is_tmp", XDUser.getUser().isGuester()?"1":"0");

                        // The "game" field is sent only when pingpp_wx_status is true.
                        if(XDPlatform.pingpp_wx_status)
                            req.put("game", XDPlatform.getAppid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getPingxxCharge(req);
                }
            }

        };
        // The order request is made only after all the fields above are set; routing happens
        // entirely inside the callback.
        XDServerService.createNewOrder(callback,amount, xdsdk);
    }

    /**
     * Asks the server to sign the order, then runs the Alipay cashier with the signed "orderStr".
     */
    public static void gotoAlipay(JSONObject order) {
        XDNotification.SignOrder callback = new XDNotification.SignOrder() {
            @Override
            public void loaded(JSONObject param) {
                //由于返回回调是异步返回，此时不能保证状态没有切换，本地重新判断
                switch(STEP.get()){
                    case PAYING_SWITCH_TO_BACKGROUND:
                        Log.e("Pay", "开始唤起第三方支付时切换到了Background，中止支付");
                        XDPlatform.getInstance().triggerPurchase("cancel");
                        XDPlatform.dismissProgressBar();
                        ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                        return;
                    default:
                        break;
                }

                try {
                    // Only an "env" of exactly "sandbox" selects the Alipay sandbox; a missing or
                    // other value selects the online environment.
                    String env = param.optString("env",null);
                    if(env != null && env.equals("sandbox")){
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    } else {
                        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
                    }
                    // If "orderStr" is missing, getString throws, the exception is only printed,
                    // and no payment thread starts.
                    final String signature = param.getString("orderStr");
                    // PayTask.payV2 blocks until the cashier returns, so it runs on a worker
                    // thread and the result goes back to mHandler.
                    new Thread() {
                        public void run() {


                            try {
                                PayTask alipay = new PayTask(ActivityManager.getInstance().currentActivity());
                                // Parses "result" as JSON and reads its "sign" field; if either
                                // step fails, the catch below reports status "4000" instead.
                                Map<String, String> result = alipay.payV2(signature, true);
                                String resultStatus = result.get("resultStatus");
                                String Result = result.get("result");
                                JSONObject jsonObject = new JSONObject(Result);
                                String resultSign = jsonObject.getString("sign");
                                resultSign = URLEncoder.encode(resultSign, "utf-8");

                                Message msg = new Message();
                                msg.what = START_PAY;
                                msg.obj = resultStatus;
                                mHandler.sendMessage(msg);
                            } catch (Exception e) {
                                Message msg = new Message();
                                msg.what = START_PAY;
                                msg.obj = "4000";
                                mHandler.sendMessage(msg);
                                e.printStackTrace();
                            }
                        };
                    }.start();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };

        XDServerService.signOrderInfo(callback, order);
    }

    /**
     * Same request as getCharge, but tags the message with PAYING_SWITCH_TO_BACKGROUND instead of
     * payMethod's ordinal before it reaches pingxxHandler.
     */
    public static void getPingxxCharge(JSONObject jsonData) {
        XDServerService.getPingxxCharge(URL, jsonData, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject result) {
                Message message = new Message();
                message.what = PAYING_SWITCH_TO_BACKGROUND;
                message.obj = result.toString();
                pingxxHandler.sendMessage(message);
            }

            @Override
            public void onFail(int errorCode, JSONObject result) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }
        });
    }

    //判断支付宝是否安装
    public static boolean checkAliPayInstalled(Context context) {

        // Resolves a VIEW intent for the alipays scheme; a non-null component means some installed
        // app can handle it.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        XDPlatform.getInstance().triggerPurchase("cancel");
    }

    @Override
    protected void onResume() {
        // Calls XDPlatform.thirdPayTimeout each time the dialog comes back to the foreground,
        // including after returning from a third-party app.
        super.onResume();
        XDPlatform.thirdPayTimeout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @TargetApi(11)
    public void hideNavigationBar(){
        // Below API 19 nothing happens; from API 19 on, the navigation bar is hidden with sticky
        // immersive flags set through the window attributes.
        if (Build.VERSION.SDK_INT >= 19) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().setAttributes(attributes);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("Pay", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        switch(STEP.get()){
            case START_PAY:
            case PAYING_SWITCH_TO_BACKGROUND:
                if(STEP.get() != PAYING_ALIPAY_NOT_INSTALL){
                    Log.e("Pay", "当前支付状态为开始支付或者正在后台支付的情况，取消支付");
                    STEP.set(0);
                    XDPlatform.dismissProgressBar();
                }
                break;
            default:
                break;
        }
        // Finishes through ActivityManager as well, so the manager's record of the dialog is
        // cleared.
        ActivityManager.getInstance().finishActivity(XDPayActivity.class);
    }

    @Override
    protected void onStop(){
        super.onStop();
        if(STEP.get() != PAYING_ALIPAY_NOT_INSTALL)
            STEP.set(PAYING_SWITCH_TO_BACKGROUND);
        Log.e("Pay", "switch to background");
    }
}
