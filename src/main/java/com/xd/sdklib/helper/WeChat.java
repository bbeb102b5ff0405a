/*
 * Marks the order for a Ping++ charge and selects the WeChat channel before handing it to the
 * shared pay entry.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays the order with WeChat through a Ping++ charge.
 */
public class WeChat implements IPayChannel {

    @Override
    public void pay(JSONObject orderInfo) {
        try {
            orderInfo.put("paymentType", "pingpp");
        } catch (JSONException e) {
            // A failed put is only logged, and the order still goes on to payment.
            e.printStackTrace();
        }
        XDPayActivity.payMethod = ChannelEnum.WX;
        XDPayActivity.payForAlipay(orderInfo);
    }
}
