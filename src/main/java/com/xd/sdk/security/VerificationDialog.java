/*
 * Asks for an SMS code for a known uid, then logs in with that code through XDLoginService. The
 * attached VerificationHelper is given only the action button and the uid, so its send request
 * takes the uid-based path with no phone fields. Submitting from the keyboard or the submit button
 * runs the same check and login. After the request the dialog stays open only for a code-related
 * error and otherwise closes.
 */
package com.xd.sdk.security;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class VerificationDialog extends XDDialog {

    private String uid;
    private String phoneNumber;

    public VerificationDialog(Context context, String uid, String phoneNumber) {
        super(context);
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_verification_content"));
        // INVISIBLE rather than GONE keeps the back control's space in the layout while hiding it.
        findViewById("back").setVisibility(View.INVISIBLE);
        TextView tv_phoneNumber = (TextView) findViewById("phone_number");
        TextView et_code = (TextView) findViewById("code");
        Button bt_action = (Button) findViewById("action");
        Button bt_submit = (Button) findViewById("submit");

        tv_phoneNumber.setText(phoneNumber);
        // The helper wires its own click listener to the action button, so no reference is kept
        // here.
        new VerificationHelper(bt_action, uid);

        // Every editor action, whatever its actionId, submits, and returning true consumes the
        // event.
        et_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmit();
                return true;
            }
        });
        bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    /**
     * The code view is looked up again here, so it must be an EditText even though onCreate only
     * treats it as a TextView.
     */
    private void onSubmit() {
        EditText et_code = (EditText) findViewById("code");
        CharSequence code = et_code.getText();
        if (TextUtils.isEmpty(code)) {
            XDView.alert(getContext(), "请输入短信验证码");
            return;
        }
        XDLoginService.loginWithCode(code.toString(), new JsonHttpResponseHandler() {
            // A new handler is made for each submit, so keep starts false every time.
            private boolean keep = false;

            @Override
            public void onSuccess(JSONObject jObject) {
                // keep becomes true only when the response has "error", neither needTwoauth nor
                // needCaptcha is set, and the error text contains "验证码". Every other success
                // leaves keep false.
                if (jObject.has("error")) {
                    boolean needTwoauth = jObject.optBoolean("needTwoauth");
                    boolean needCaptcha = jObject.optBoolean("needCaptcha");

                    if (!needTwoauth && !needCaptcha) {
                        String error = jObject.optString("error");
                        keep = error != null && error.contains("验证码");
                    }
                }
            }

            @Override
            public void onFail(int statusCode, String error) {

            }

            @Override
            public void onFail(int statusCode, JSONObject jObject) {

            }

            @Override
            public void onFinish() {
                // Both onFail overrides leave keep false, so a failed request closes the dialog
                // just as a normal success does. Only the code-error case clears the field and
                // keeps the dialog open for another try.
                if (keep) {
                    TextView et_code = (TextView) findViewById("code");
                    if (et_code != null) {
                        et_code.setText(null);
                    }
                } else {
                    dismiss();
                }
            }
        });
    }

}
