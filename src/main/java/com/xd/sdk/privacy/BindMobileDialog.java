/*
 * Asks the signed-in user to bind a phone number: a country code, the number, and an SMS code.
 * VerificationHelper drives the send-code button with the user's token. submit checks that the
 * number and code are not empty, then posts a JSON body to the bind endpoint while a progress bar
 * shows. Outcomes go to the OnResultListener: 28 when binding succeeds, 5 when the user confirms
 * leaving. Both static entry points build the dialog on the current activity's UI thread.
 * openBindMobile forwards to XDPlatform's global listener, passing 28 through and turning any
 * other code into 29.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class BindMobileDialog extends XDDialog {

    private final String TAG="BindMobileDialog";
    private OnResultListener onResultListener;

    public BindMobileDialog(Context context,OnResultListener onResultListener) {
        super(context);
        this.onResultListener=onResultListener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "dialog_phone_number_verify"));
        // Hides the back control, so close is the only way out besides a successful bind.
        findViewById("back").setVisibility(View.INVISIBLE);
        final EditText countryCode = (EditText) findViewById(Res.id("phone_verify_country_code"));
        final EditText phoneNumber = (EditText) findViewById(Res.id("phone_verify_phone_number"));
        final EditText code = (EditText) findViewById(Res.id("phone_verify_code"));

        phoneNumber.requestFocus();

        Button action = (Button) findViewById(Res.id("phone_verify_action"));
        Button submit = (Button) findViewById(Res.id("phone_verify_submit"));

        // The helper works with the action button and both number fields, and gets the current
        // user's token so its code request is tied to binding.
        VerificationHelper helper = new VerificationHelper(action, countryCode, phoneNumber);
        helper.setIsBindMobile(true,XDUser.getUser().getToken());

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(countryCode, phoneNumber, code);
            }
        });
        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first listener dismisses the dialog and reports code 5. The second is empty,
                // so that choice keeps the dialog open for another try.
                XDView.alert("取消认证将不能进入游戏，是否确认退出？", "提示", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BindMobileDialog.this.dismiss();
                        onResultListener.onResult(5, "取消绑定手机号");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, "退出", "去认证");
            }
        });
    }

    /**
     * Construction and show are posted to the current activity's UI thread, because dialogs must
     * be created and shown there.
     */
    public static  void  BindMobile(final Context context, final JSONObject profile, final OnResultListener onResultListener){
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BindMobileDialog bindMobileDialog=new BindMobileDialog(context, onResultListener);
                bindMobileDialog.show();
            }
        });
        
    }
    public static void openBindMobile(){
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
        try {
            // Every result except 28 is reported to the global listener as 29 with the original
            // info text. For example, a close reports 5 here and reaches XDPlatform's listener as
            // 29 with "取消绑定手机号".
            BindMobileDialog bindMobileDialog = new  BindMobileDialog(ActivityManager.getInstance().currentActivity(),new OnResultListener() {
                @Override
                public void onResult(int resultCode, String info) {
                    if(resultCode==28){
                        XDPlatform.getLis().onResult(28, "");
                    }else{
                        XDPlatform.getLis().onResult(29, info);
                    }
                }
            });
            bindMobileDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }}});
    }

    private void submit(EditText countryCode, EditText phoneNumber, EditText code) {
        // Only an empty field is rejected; spaces count as input. Focus moves to the field that
        // needs filling.
        if (phoneNumber.getText().length() <= 0) {
            XDView.alert("请输入手机号码");
            phoneNumber.requestFocus();
            return;
        }
        if (code.getText().length() <= 0) {
            XDView.alert("请输入短信验证码");
            code.requestFocus();
            return;
        }

        // Shown before the request; each of the three callbacks below dismisses it.
        XDPlatform.showProgressBar(getContext());
        JSONObject json_params = new JSONObject();
        try
        {
            json_params.put("mobile", phoneNumber.getText().toString());

            String code_text = countryCode.getText().toString();
            // With no typed country code, the field's hint text is sent instead. For example, an
            // empty field whose hint reads 86 sends area_code 86.
            json_params.put("area_code", TextUtils.isEmpty(code_text) ? countryCode.getHint().toString() : code_text);
            json_params.put("code", code.getText().toString());
            json_params.put("access_token", XDUser.getUser().getToken());
        }
        catch (JSONException e)
        {
            Log.e(TAG, " set request json params  error message = " + e.getMessage());
        }

        // the access token is left out of the log
        Log.d(TAG," request params = mobile=" + json_params.optString("mobile") + ", area_code=" + json_params.optString("area_code"));
        String url="https://api-sdk.example/v1/user/bind_mobile";
        // The string overload shows a generic network failure alert. The JSON overload shows the
        // server's error_description.
        XDHTTPService.postWithJSON(url, json_params, new JsonHttpResponseHandler() {
            @Override
            public void onFail(int statusCode, String content) {
                Log.e(TAG, XDPlatform.buildMessage(content));
                XDPlatform.dismissProgressBar();
                XDView.alert(BindMobileDialog.this.getContext(), "网络连接失败，请稍后再试");
            }

            @Override
            public void onFail(int statusCode, JSONObject response) {
                String error_string = response.optString("error_description");
                Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                XDPlatform.dismissProgressBar();
                // optString gives an empty string when the key is absent, so this check is what
                // falls back to the default message.
                if (error_string == null || error_string.length() == 0) {
                    error_string = "认证失败";
                }
                XDView.alert(BindMobileDialog.this.getContext(), error_string);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Log.d(TAG, XDPlatform.buildMessage("认证成功"));
                XDPlatform.dismissProgressBar();
                if(onResultListener !=null){
                    onResultListener.onResult(28, "");
                }
                // The dialog closes only on success; both failure paths leave it open so the user
                // can correct input and resubmit.
                BindMobileDialog.this.dismiss();
            }
        });
    }
}
