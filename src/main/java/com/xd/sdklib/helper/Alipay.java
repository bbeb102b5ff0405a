package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays the order with the Alipay app (or its web page when the app is missing).
 */
public class Alipay implements IPayChannel {

    @Override
    public void pay(JSONObject orderInfo) {
        try {
            // If the put fails, the order is still paid, without paymentType.
            orderInfo.put("paymentType", "alipay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDPayActivity.payForAlipay(orderInfo);
    }
}
