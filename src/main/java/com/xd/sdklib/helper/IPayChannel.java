package com.xd.sdklib.helper;

import org.json.JSONObject;

/**
 * A way to pay the order shown in XDPayActivity.
 */
public interface IPayChannel {
    /**
     * Both implementations add paymentType to orderInfo in place, then hand the same object to
     * XDPayActivity.
     */
    void pay(JSONObject orderInfo);
}
