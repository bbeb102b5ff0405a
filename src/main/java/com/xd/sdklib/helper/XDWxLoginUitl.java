package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.XDCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends login and pay requests to the WeChat app under the game's WeChat app id (XDPlatform uses
 * it when that id is XDStartView.generalWxAppId). WeChat answers through
 * com.xd.xdsdk.wxapi.WXEntryActivity: an auth code goes to XDCore.wxLogin, a pay result to
 * XDPlatform.triggerPurchase.
 */
public class XDWxLoginUitl {
    /**
     * Static: every instance shares the activity of the latest one constructed, kept until
     * onActivityResultData sees it finishing.
     */
    private static Activity activity_;

    public XDWxLoginUitl(Activity activity) {
        activity_ = activity;
    }

    public static Activity getActivity_() {
        return activity_;
    }

    /**
     * type "login" asks WeChat for an auth code; type "pay" pays the Ping++ charge in orderInfo
     * (JSON with credential.wx) through WeChat.
     */
    public void openWXLoginApk(String type, String orderInfo, Activity activity) {
        // Created on first use so a request works even if nothing set up the WeChat API before.
        if (WXAPIHelper.getWxApi() == null) {
            WXAPIHelper.init(activity, XDCore.getWXAppId());
        }
        // type must not be null; any value other than "login" or "pay" sends nothing.
        if (type.equals("login")) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // state comes back with the auth code, and WXEntryActivity passes it on to
            // XDCore.wxLogin.
            req.state = "xdcompt";
            WXAPIHelper.getWxApi().sendReq(req);
        } else if (type.equals("pay")) {
            try {
                // A missing credential, wx object or field throws JSONException, caught below, and
                // then no pay request is sent.
                JSONObject wx = new JSONObject(orderInfo).getJSONObject("credential").getJSONObject("wx");
                PayReq req = new PayReq();
                req.appId = wx.getString("appId");
                req.partnerId = wx.getString("partnerId");
                req.prepayId = wx.getString("prepayId");
                req.nonceStr = wx.getString("nonceStr");
                req.timeStamp = wx.getString("timeStamp");
                req.packageValue = wx.getString("packageValue");
                req.sign = wx.getString("sign");
                WXAPIHelper.getWxApi().sendReq(req);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * WeChat does not answer through activity results. When the screen that started a request
     * has gone, the helper lets go of it.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        if (activity_ != null && activity_.isFinishing()) {
            activity_ = null;
        }
    }
}
