package com.taptap.forum.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Handler of the dynamic proxy that stands for the login SDK's callback interface: its onSuccess, onCancel
 * and onError(Throwable) calls go to the given ITapTapLoginCallbackProxy.
 */
public class TapTapLoginCallbackInterceptor implements InvocationHandler {

    private final ITapTapLoginCallbackProxy mCallbackProxy;

    public TapTapLoginCallbackInterceptor(ITapTapLoginCallbackProxy callbackProxy) {
        mCallbackProxy = callbackProxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Dispatches by name alone; any other method is ignored and returns null.
        String name = method.getName();
        if (name.equals("onSuccess")) {
            mCallbackProxy.onSuccess();
        } else if (name.equals("onCancel")) {
            mCallbackProxy.onCancel();
        } else if (name.equals("onError")) {
            // An onError without a Throwable first argument passes null, which LoginManagerProxy
            // reports as "login failed".
            mCallbackProxy.onError(args != null && args.length > 0 && args[0] instanceof Throwable
                    ? (Throwable) args[0] : null);
        }
        return null;
    }

}
