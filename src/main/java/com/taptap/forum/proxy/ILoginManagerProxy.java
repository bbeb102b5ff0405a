/*
 * Login operations that a login-manager wrapper must provide, with access to the wrapped object
 * inherited from IOriginProxy.
 */
package com.taptap.forum.proxy;

import android.support.v4.app.Fragment;

public interface ILoginManagerProxy extends IOriginProxy {

    void loginWithReadPermissions(Fragment fragment, String loginType);
    public boolean isLogining();
    public void logOut();
    public void registerCallback(ICallbackManagerProxy callbackManagerProxy, ITapTapLoginCallbackProxy callbackProxy);

}
