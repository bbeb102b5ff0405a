/*
 * Bridges to a separate SDK by reflection, so this module needs no direct dependency on it. Each
 * call loads a class and a callback interface by name, finds a static method by name and parameter
 * types, wraps the caller's InvokeHandler in a dynamic Proxy implementing that callback interface,
 * and invokes the method with it; when the SDK calls the proxy, InvokeHandler turns the first two
 * arguments into onResult(code, result). Most entry points first run hasXDSdk and do nothing when
 * it fails, while validateTapToken and bindTapAccount rely on the catch. Reflection or invocation
 * failures reach the handler as code -1 with the exception message, except in sendRealNameInfo,
 * which takes no handler.
 */
package com.tds.moment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public class XDSDKHelper {
    /**
     * Loads both classes and resolves getCurrentTapToken(boolean, callback); any exception, such
     * as ClassNotFoundException or NoSuchMethodException, is printed and yields false. Nothing is
     * cached, so the probe repeats on every call.
     */
    public static boolean hasXDSdk() {
        try {
            Class<?> clazz = Class.forName("");
            Class<?> callbackClass = Class.forName("");
            clazz.getDeclaredMethod("getCurrentTapToken", boolean.class, callbackClass);
            return true;
        } catch (Exception e) {
            System.out.println(e);
        }

        return false;
    }

    /**
     * If hasXDSdk returns false this returns without calling the handler, so callers get no result
     * in that case.
     */
    public static void getCurrentTapToken(boolean useCache, InvokeHandler handler) {
        if (hasXDSdk()) {
            try {
                Class<?> clazz = Class.forName("");
                Class<?> callbackClass = Class.forName("");
                Method method = clazz.getDeclaredMethod("getCurrentTapToken", boolean.class, callbackClass);
                // The proxy's only interface is the callback type, so each method the SDK calls on
                // it is routed to handler.invoke; the class loader used must be able to see
                // callbackClass, or an IllegalArgumentException lands in the catch.
                Object proxy = Proxy.newProxyInstance(
                        XDSDKHelper.class.getClassLoader(),
                        new Class[]{callbackClass},
                        handler);
                // Static method, hence the null receiver. An exception thrown inside the SDK
                // arrives wrapped in InvocationTargetException, whose message may be null, so
                // onResult can get -1 with a null result.
                method.invoke(null, useCache, proxy);
            } catch (Exception e) {
                e.printStackTrace();
                handler.onResult(-1, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same pattern as getCurrentTapToken, calling getCurrentUserInfo with only the callback proxy.
     */
    public static void getUserInfo(InvokeHandler handler) {
        if (hasXDSdk()) {
            try {
                Class<?> clazz = Class.forName("");
                Class<?> callbackClass = Class.forName("");
                Method method = clazz.getDeclaredMethod("getCurrentUserInfo", callbackClass);
                Object proxy = Proxy.newProxyInstance(
                        XDSDKHelper.class.getClassLoader(),
                        new Class[]{callbackClass},
                        handler);
                method.invoke(null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
                handler.onResult(-1, e.getLocalizedMessage());
            }
        }
    }

    /**
     * 打开绑定 TapTap 账号的对话框
     */
    public static void openBindTapDialog(InvokeHandler handler) {
        if (hasXDSdk()) {
            try {
                Class<?> clazz = Class.forName("");
                Class<?> callbackClass = Class.forName("");
                Method method = clazz.getDeclaredMethod("openBindTapDialog", callbackClass);
                Object proxy = Proxy.newProxyInstance(
                        XDSDKHelper.class.getClassLoader(),
                        new Class[]{callbackClass},
                        handler);
                method.invoke(null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
                handler.onResult(-1, e.getLocalizedMessage());
            }
        }
    }

    /**
     * 传递用户实名信息
     */
    public static void sendRealNameInfo(String realName, String idCard) {
        if (hasXDSdk()) {
            try {
                Class<?> clazz = Class.forName("");
                Method method = clazz.getDeclaredMethod("sendRealNameInfo", String.class, String.class);
                // Errors are only printed; the caller gets no signal of success or failure.
                method.invoke(null, realName, idCard);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取 TapToken
     */
    public static void getTapToken(InvokeHandler handler) {
        if (hasXDSdk()) {
            try {
                Class<?> clazz = Class.forName("");
                Class<?> callbackClass = Class.forName("");
                Method method = clazz.getDeclaredMethod("getTapToken", callbackClass);
                Object proxy = Proxy.newProxyInstance(
                        XDSDKHelper.class.getClassLoader(),
                        new Class[]{callbackClass},
                        handler);
                method.invoke(null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
                handler.onResult(-1, e.getLocalizedMessage());
            }
        }
    }

    /**
     * No hasXDSdk check here, so an absent SDK surfaces through the catch as onResult(-1, message)
     * instead of silence.
     */
    public static void validateTapToken(JSONObject token, InvokeHandler handler) {
        try {
            Class<?> clazz = Class.forName("");
            Class<?> callbackClass = Class.forName("");
            Method method = clazz.getDeclaredMethod("validateTapToken", JSONObject.class, callbackClass);
            Object proxy = Proxy.newProxyInstance(
                    XDSDKHelper.class.getClassLoader(),
                    new Class[]{callbackClass},
                    handler);
            method.invoke(null, token, proxy);
        } catch (Exception e) {
            e.printStackTrace();
            handler.onResult(-1, e.getLocalizedMessage());
        }
    }

    /**
     * Same shape as validateTapToken, passing the token JSON to bindTapAccount.
     */
    public static void bindTapAccount(JSONObject token, InvokeHandler handler) {
        try {
            Class<?> clazz = Class.forName("");
            Class<?> callbackClass = Class.forName("");
            Method method = clazz.getDeclaredMethod("bindTapAccount", JSONObject.class, callbackClass);
            Object proxy = Proxy.newProxyInstance(
                    XDSDKHelper.class.getClassLoader(),
                    new Class[]{callbackClass},
                    handler);
            method.invoke(null, token, proxy);
        } catch (Exception e) {
            e.printStackTrace();
            handler.onResult(-1, e.getLocalizedMessage());
        }
    }

    /**
     * Adapts any proxied call to a two-argument result, assuming the first argument is an Integer
     * code and the second a String. Fewer than two arguments, or a failed cast, reports -1 with
     * null. It returns null for every call, which fits void callbacks; Object methods such as
     * hashCode invoked on the proxy also arrive here.
     */
    static public abstract class InvokeHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                if (args != null && args.length > 1) {
                    // The int cast unboxes through Integer; a non-Integer first argument throws
                    // ClassCastException, caught below.
                    onResult((int) args[0], (String) args[1]);
                } else {
                    onResult(-1, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onResult(-1, null);
            }

            return null;
        }

        public abstract void onResult(int code, String result);
    }
}
