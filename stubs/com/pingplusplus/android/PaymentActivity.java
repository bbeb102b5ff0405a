// Stand-in for the Ping++ SDK's payment screen (com.pingplusplus.android.PaymentActivity), a billing stand-in:
// an H5 ("*_wap") charge shows its channel page (com.pingplusplus.android.a.c) until the user leaves it, which is
// a cancel; an app-channel charge is answered cancelled at once; a charge that is not JSON with a channel fails.
// Only Pingpp.setPaidForTest(true), a test's call, gives "success". The answer goes back as the result intent's
// extras pay_result, error_msg and extra_msg.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pingplusplus.android.a.c;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {

    static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    private c page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject charge;
        String channel;
        try {
            charge = new JSONObject(String.valueOf(getIntent().getStringExtra(EXTRA_CHARGE)));
            channel = charge.getString("channel");
        } catch (JSONException e) {
            answer("fail", "invalid_charge", e.getMessage());
            return;
        }
        if (Pingpp.paidForTest) {
            answer("success", "", channel);
        } else if (channel.endsWith("_wap")) {
            page = new c(this, charge);
            setContentView(page.getWebView());
        } else {
            answer("cancel", "user_cancelled", channel);
        }
    }

    @Override
    public void onBackPressed() {
        answer("cancel", "user_cancelled", page == null ? "" : page.getChannel());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void answer(String payResult, String errorMsg, String extraMsg) {
        Intent result = new Intent();
        result.putExtra("pay_result", payResult);
        result.putExtra("error_msg", errorMsg);
        result.putExtra("extra_msg", extraMsg);
        setResult(RESULT_OK, result);
        finish();
    }
}
