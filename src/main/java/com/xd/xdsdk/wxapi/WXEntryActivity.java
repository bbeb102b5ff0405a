/*
 * Every answer follows one path: onCreate or onNewIntent hands the intent to handleIntent.
 * handleIntent creates the WeChat API if needed and lets it decode the intent and call back onReq
 * or onResp on this activity. It then finishes the activity, so the activity closes right after
 * handling.
 */
package com.xd.xdsdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;
import com.xd.xdsdk.share.XDWXShare;

/**
 * The activity WeChat starts in the app's package (<package>.wxapi) with its answer to a request:
 * an auth code (SendAuth) goes to XDCore.wxLogin, a share result (SendMessageToWX) to XDWXShare's
 * callback, a pay result to XDPlatform.triggerPurchase.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest answer when WeChat reuses this running activity
        // instead of creating a new one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The static API is null when nothing in this process has called init yet, so it is built
        // here from XDCore's WeChat app id.
        if (WXAPIHelper.getWxApi() == null) {
            WXAPIHelper.init(this, XDCore.getWXAppId());
        }
        WXAPIHelper.getWxApi().handleIntent(intent, this);
        finish();
    }

    /**
     * Requests that start in WeChat are ignored; only answers are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cleared for every answer type, including unknown ones, before the switch.
        XDPlatform.isIn3rdActivity = false;
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    XDCore.getInstance().wxLogin(authResp.code, authResp.state);
                } else {
                    // A failed or cancelled login only closes the progress bar; nothing is passed
                    // to XDCore.
                    XDPlatform.dismissProgressBar();
                }
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                XDWXShare.XDWXShareCallback callback = XDWXShare.getWXShareCallback();
                // With no registered share callback, the share result is dropped.
                if (callback != null) {
                    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        callback.onWXShareSucceed();
                    } else {
                        // The text joins the code and WeChat's message; for example, a cancel (-2)
                        // with a null errStr gives "-2 null".
                        callback.onWXShareFailed(resp.errCode + " " + resp.errStr);
                    }
                }
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                // The progress bar closes for every pay result, before the outcome is reported.
                XDPlatform.dismissProgressBar();
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    XDPlatform.getInstance().triggerPurchase("success");
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    XDPlatform.getInstance().triggerPurchase("cancel");
                } else {
                    // Any other error code is reported as its number, so -1 becomes "-1".
                    XDPlatform.getInstance().triggerPurchase(String.valueOf(resp.errCode));
                }
                break;
            default:
                break;
        }
    }
}
