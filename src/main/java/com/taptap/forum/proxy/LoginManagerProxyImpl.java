/*
 * Gets the login manager by calling its static getInstance through ReflectUtils, then forwards
 * each login operation to that instance by method name. registerCallback connects the plain
 * ITapTapLoginCallbackProxy to the login library's callback type. It builds a dynamic proxy for
 * that type and registers it together with the raw callback manager.
 */
package com.taptap.forum.proxy;

import android.support.v4.app.Fragment;

import com.taptap.forum.utils.ForumConstants;
import com.taptap.forum.utils.ReflectUtils;

import java.lang.reflect.Proxy;

public class LoginManagerProxyImpl implements ILoginManagerProxy {

    private Object mLoginInstance;

    public LoginManagerProxyImpl() {
        mLoginInstance = ReflectUtils.reflect(ForumConstants.LoginManagerPkgName).method("getInstance").get();
    }

    @Override
    public void loginWithReadPermissions(Fragment fragment, String loginType) {
        // The single login type is wrapped in a one-element array to match the array argument the
        // call is given.
        ReflectUtils.reflect(mLoginInstance).method("logInWithReadPermissions", fragment, new String[] {loginType});
    }

    @Override
    public boolean isLogining() {
        return (boolean) ReflectUtils.reflect(mLoginInstance).method("isLogining").get();
    }

    @Override
    public void logOut() {
        ReflectUtils.reflect(mLoginInstance).method("logout");
    }

    @Override
    public void registerCallback(ICallbackManagerProxy callbackManagerProxy, ITapTapLoginCallbackProxy callbackProxy) {
        Object callbackManager = callbackManagerProxy.getOriginObject();
        try {
            // If this class cannot be loaded, the stack trace is printed and no callback is
            // registered.
            Class clazz = Class.forName(ForumConstants.TapTapLoginCallbackPkgName);
            // The callback class's own loader is used, so the proxy implements the same interface
            // type the login manager receives. Every call on the proxy goes to an interceptor that
            // wraps callbackProxy.
            Object tapTapLoginCallback = Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] {clazz}, new TapTapLoginCallbackInterceptor(callbackProxy));
            ReflectUtils.reflect(mLoginInstance).method("registerCallback", callbackManager, tapTapLoginCallback);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getOriginObject() {
        return mLoginInstance;
    }

}
