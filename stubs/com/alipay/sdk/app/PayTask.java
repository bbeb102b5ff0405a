// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), a billing stand-in: payV2 answers unpaid, the user
// cancelled (resultStatus "6001"), unless a test has called setPaidForTest(true); a malformed order string fails
// (resultStatus "4000"). A paid answer carries the alipay_trade_app_pay_response built from the order and its sign.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paidForTest;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: makes the next payments succeed. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * The showPayLoading flag is ignored here, while the Alipay SDK uses it to decide whether to
     * show its loading view during payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        Uri order = Uri.parse("?" + (orderInfo == null ? "" : orderInfo));
        String bizContent = order.getQueryParameter("biz_content");
        String sign = order.getQueryParameter("sign");
        if (activity == null || bizContent == null || sign == null) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单信息错误");
            result.put("result", "");
            return result;
        }
        if (!paidForTest) {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
            result.put("result", "");
            return result;
        }
        try {
            JSONObject biz = new JSONObject(bizContent);
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            response.put("app_id", order.getQueryParameter("app_id"));
            response.put("out_trade_no", biz.optString("out_trade_no"));
            response.put("total_amount", biz.optString("total_amount"));
            response.put("sandbox", EnvUtils.isSandBox());
            JSONObject paid = new JSONObject();
            paid.put("alipay_trade_app_pay_response", response);
            paid.put("sign", sign);
            paid.put("sign_type", order.getQueryParameter("sign_type"));
            result.put("resultStatus", "9000");
            result.put("memo", "");
            result.put("result", paid.toString());
        } catch (JSONException e) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单信息错误");
            result.put("result", "");
        }
        return result;
    }
}
