/*
 * Runs a "send verification code" button. It checks the phone input, may ask the user once a retry
 * limit is reached, builds request parameters for the current mode, posts them, and starts a
 * 60-second cooldown on the button. The last successful send time is static, so a helper built
 * during the cooldown starts disabled and counts down only the time left. The setters and the
 * public default fields are read when the button is clicked, so they must be set before then.
 * release() cancels a running countdown.
 */
package com.xd.sdk.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationHelper {
    public static final String TAG = VerificationHelper.class.getSimpleName();

    /**
     * Cooldown length after each successful send, in milliseconds.
     */
    private static final long TIMER_MILLIS = 60 * 1000;
    /**
     * Static and kept across instances. While it is 0, passedMillis equals the time since boot.
     */
    private static long lastUptimeMillis = 0;

    private TextView countryCode;
    private TextView phoneNumber;
    private TextView action;
    private CountDownTimer timer;
    public String defaultType = null;
    public String defaultPhoneNumber = null;
    public String defaultAreaCode = null;
    private String uid;
    private boolean isBindMobile;
    private boolean isShiming;
    private String accessToken;
    private int retryCount;
    private int maxRetryCount;
    private Runnable onMaxRetry;

    public VerificationHelper(TextView _action, TextView _area, TextView _phoneNumber) {
        this.countryCode = _area;
        this.phoneNumber = _phoneNumber;
        this.action = _action;
        this.action.setText("发送验证码");
        this.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        // For example, if the last send was at elapsedRealtime 100000 and now is 130000,
        // passedMillis is 30000 and the countdown resumes at 30000 ms.
        long passedMillis = SystemClock.elapsedRealtime() - lastUptimeMillis;
        if (passedMillis < TIMER_MILLIS) {
            action.setText(null);
            action.setEnabled(false);
            doTimer(TIMER_MILLIS - passedMillis);
        }
    }

    /**
     * Passing null for the area and phone views makes doAction use the uid branch, where
     * countryCode is never read.
     */
    public VerificationHelper(TextView action, String uid) {
        this(action, null, null);
        this.uid = uid;
    }

    /**
     * A maxRetryCount of 0 or less turns off the prompt. With a value of 2, the third click after
     * two successful sends shows the prompt.
     */
    public void setMaxRetryCount(int maxRetryCount, Runnable onMaxRetry) {
        this.maxRetryCount = maxRetryCount;
        this.onMaxRetry = onMaxRetry;
    }

    public void setIsBindMobile(boolean isBindMobile, String accessToken) {
        this.accessToken = accessToken;
        this.isBindMobile = isBindMobile;
    }

    public void setIsShiming(boolean isShiming, String accessToken) {
        this.isShiming = isShiming;
        this.accessToken = accessToken;
    }

    /**
     * Cancelling stops the timer's later ticks and onFinish from touching the button. It does not
     * reset lastUptimeMillis, so a new helper still resumes the cooldown.
     */
    public void release() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * The button is disabled during a request and during the cooldown, so clicks in those states
     * do nothing.
     */
    private void onAction() {
        if (!action.isEnabled()) {
            return;
        }
        if (phoneNumber != null) {
            if (TextUtils.isEmpty(phoneNumber.getText())) {
                phoneNumber.requestFocus();
                XDView.alert(action.getContext(), "请输入手机号码");
                return;
            }
        }

        // retryCount only grows in the send's onSuccess, so failed requests do not count toward
        // the limit.
        if (maxRetryCount > 0 && retryCount >= maxRetryCount) {
            DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            doAction();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            if (onMaxRetry != null) {
                                onMaxRetry.run();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        default:
                            break;
                    }
                }
            };
            // "继续发送" sends anyway, "跳过" runs onMaxRetry if it is set, and "返回" only closes the
            // alert.
            new AlertDialog.Builder(action.getContext())
                    .setTitle("没有收到验证码？")
                    .setMessage("你可以选择重新发送验证码，或者选择跳过手机验证，但是跳过手机验证，你的账号将有巨大的被盗风险，建议你再次尝试，或者使用第三方账号登录。")
                    .setPositiveButton("继续发送", choiceListener)
                    .setNeutralButton("跳过", choiceListener)
                    .setNegativeButton("返回", choiceListener)
                    .show();
        } else {
            doAction();
        }
    }

    private void doTimer(long millis) {
        // The countdown is 100 ms longer than asked. For 60000 ms the first tick sees about 60100
        // ms, which rounds to "60s".
        timer = new CountDownTimer(millis + 100, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The ticks show whole seconds rounded to nearest. onFinish then restores the
                // resend text and re-enables the button.
                action.setText(Math.round(millisUntilFinished / 1000f) + "s");
            }

            @Override
            public void onFinish() {
                action.setText("重新发送");
                action.setEnabled(true);
                timer = null;
            }
        }.start();
    }

    private void doAction() {
        // Disabling first makes onAction ignore further clicks until a response arrives.
        action.setEnabled(false);
        action.setText("正在获取...");

        JSONObject params = new JSONObject();
        try {
            // With no phone view, the request names the user by uid and uses type "login" unless
            // defaultType overrides it.
            if (phoneNumber == null) {
                //设备登录获取手机验证码
                String type = "login";
                if (defaultType != null) {
                    type = defaultType;
                }
                params.put("type", type);
                params.put("user_id", uid);
            } else {
                // An empty country-code field falls back to its hint. '+' is stripped either way,
                // so "+86" becomes "86".
                String code = countryCode.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    code = countryCode.getHint().toString().replace("+", "");
                }
                code = code.replace("+", "");

                String num = phoneNumber.getText().toString();

                // The bind-mobile mode is checked before the shiming mode. The shiming type is
                // fixed and ignores defaultType, while the bind and register types both honour it.
                if (isBindMobile) {
                    String type = "bind_mobile";
                    if (defaultType != null) {
                        type = defaultType;
                    }
                    params.put("type", type);
                    params.put("access_token", accessToken);
                } else if (isShiming) {
                    params.put("type", "shiming");
                    params.put("access_token", accessToken);
                } else {
                    String type = "register";
                    if (defaultType != null) {
                        type = defaultType;
                    }
                    params.put("type", type);
                }

                // defaultAreaCode and defaultPhoneNumber, when set, replace whatever the views
                // hold.
                params.put("area_code", defaultAreaCode != null ? defaultAreaCode : code);
                params.put("mobile", defaultPhoneNumber != null ? defaultPhoneNumber : num);
            }
            // client_id is sent in every mode except bind-mobile, including the uid path.
            if (!isBindMobile) {
                params.put("client_id", XDPlatform.getAppid());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDHTTPService.post("https://api-sdk.xd.com/v1/authorizations/get_mobile_verify_code", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Any success response counts as a try and starts the cooldown, even when "status"
                // is false. The toast appears only when status is true.
                retryCount++;
                Log.d("get_mobile_verify_code", "onResponse: " + response);
                if (response.optBoolean("status")) {
                    Toast.makeText(action.getContext(), "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
                }
                lastUptimeMillis = SystemClock.elapsedRealtime();
                doTimer(TIMER_MILLIS);
            }

            // Either failure re-enables the button at once with no cooldown, so the user can retry
            // right away.
            @Override
            public void onFail(int statusCode, String error) {
                action.setText("重新发送");
                action.setEnabled(true);
            }

            // The JSON failure also shows the server's error_description in an alert when the body
            // has one.
            @Override
            public void onFail(int statusCode, JSONObject jObject) {
                Log.d("get_mobile_verify_code", "onError: " + jObject);
                action.setText("重新发送");
                action.setEnabled(true);
                if (jObject != null && jObject.has("error_description")) {
                    XDView.alert(action.getContext(), jObject.optString("error_description"));
                }
            }
        });
    }

}
