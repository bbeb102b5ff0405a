/*
 * Gets the current access token and hands it to a listener. getAccessToken either asks XDSDKHelper
 * first or queries the ISC service directly. Either way, the token is finally read from the ISC
 * service.
 */
package com.tds.moment;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.reactor.exceptions.FlowException;

public class TapTapMomentModel {

    public void getAccessToken(final boolean silent, final GetTapTokenListener listener) {
        if(XDSDKHelper.hasXDSdk()){
            getTapTokenByXDSDK(silent, listener);
        }else{
            getTapTokenByISCAsync(listener);
        }
    }

    public void getTapTokenByXDSDK(boolean silent, final GetTapTokenListener listener) {
        // The helper's code and description are ignored; its completion only triggers the ISC
        // lookup, whose result the listener sees.
        XDSDKHelper.getCurrentTapToken(silent, new XDSDKHelper.InvokeHandler() {
            @Override
            public void onResult(int code, String resultDesc) {
                getTapTokenByISCAsync(listener);
            }
        });
    }

    public void getTapTokenByISCAsync(final GetTapTokenListener listener){
        try {
            // Runs on the calling thread despite its name and calls the listener before returning.
            // An IscException maps to a FlowException with code 9999, and a null service result
            // reaches onSuccess as null.
            String token = (String) IscServiceManager.service("TapLogin")
                    .method("currentAccessToken")
                    .call();
            listener.onSuccess(token);
        } catch (IscException ie) {
            ie.printStackTrace();
            listener.onFail(new FlowException(9999, ie.getMessage()));
        }
    }



    public interface GetTapTokenListener {
        void onSuccess(String token);

        void onFail(FlowException error);
    }

}
