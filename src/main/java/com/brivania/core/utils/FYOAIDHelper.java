/*
 * Fetches the device OAID by reflection on an identifier SDK whose classes are looked up by name
 * at run time. getOAID first probes which of three package layouts is present. It then answers
 * from the static mOAID cache if that holds a value, or else posts getOAIDReflect to the top
 * activity's UI thread. getOAIDReflect starts the SDK with a dynamic proxy, and its
 * IdentifyListenerHandler reads the id from the supplier, caches it and reports it. Each getOAID
 * call overwrites the shared reflectInterface field, so every result goes to the most recently
 * passed callback.
 */
package com.brivania.core.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.brivania.core.api.FYOAIDReflectInterface;
import com.brivania.core.base.FYAPP;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * @description oaid的反射获取，判断不同SDK版本
 */
public class FYOAIDHelper {
    /**
     * Created on the first getInstance call. The other fields that hold probed classes and the
     * cached id are static, so they outlive any instance.
     */
    private static FYOAIDHelper instance = null;
    private static Class<?> mMidSDKHelper;
    private static Class<?> mIdentifyListener;
    private static Class<?> mIdSupplier;
    /**
     * Empty until OnSupport delivers an id. Once it is filled, later getOAID calls skip the SDK
     * entirely.
     */
    private static String mOAID = "";
    /**
     * When InitSdk returns this code, getOAIDReflect arms a 2000 ms check.
     */
    private final int INIT_ERROR_RESULT_DELAY = 1008614;
    private FYOAIDReflectInterface reflectInterface;
    /**
     * Set true once the SDK reports support, which silences the delayed error check.
     */
    private boolean isDelay;
    /**
     * Only set for the two older layouts. When non-null, its InitEntry is invoked before InitSdk.
     */
    private static Class<?> jLibrary;

    private FYOAIDHelper() {
    }

    public static FYOAIDHelper getInstance() {
        if (null == instance) {
            instance = new FYOAIDHelper();
        }
        return instance;
    }

    /**
     * Returns only a cached id or an empty string. A freshly read id arrives later through
     * reflectInterface.onOAIDReflect.
     */
    public String getOAID(final Context context, FYOAIDReflectInterface reflectInterface) {
        this.reflectInterface = reflectInterface;
        try {
            initInvokeListener();
            // If any of the three core classes is missing, no layout matched, so the error is
            // reported at once.
            if (null == mMidSDKHelper || null == mIdentifyListener || null == mIdSupplier) {
                FYLog.d("反射失败");
                reflectInterface.onOAIDReflectError("反射失败");//获取MdidSdkHelper 或者 IIdentifierListener 或者 IdSupplier 失败
                return "";
            }
            if (!TextUtils.isEmpty(mOAID)) {
                reflectInterface.onOAIDReflect(FYStringUtils.clearNull(mOAID));
                return FYStringUtils.clearNull(mOAID);
            }
            // Running on the UI thread also gives the new Handler in getOAIDReflect a Looper to
            // bind to.
            FYAPP.getInstance().getTopActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getOAIDReflect(context);
                }
            });
        } catch (Exception e) {
            // Reflection or posting failures are reported the same way as a missing class.
            reflectInterface.onOAIDReflectError("反射失败");
            FYLog.d(e.toString());
        }
        return "";
    }

    private void getOAIDReflect(Context context) {
        try {
            if (null != jLibrary) {
                // InitEntry(Context) is static, so it is invoked with a null receiver, as InitSdk
                // is below.
                jLibrary.getDeclaredMethod("InitEntry", Context.class)
                        .invoke(null, context);
            }
            FYLog.d("MdidSdkHelper ErrorCode : " + 1);
            IdentifyListenerHandler identifyListenerHandler = new IdentifyListenerHandler();
            // InitSdk(Context, true, listener) receives a proxy built with the context's class
            // loader. The proxy implements only the probed listener interface, so the SDK's
            // callbacks land in IdentifyListenerHandler.
            int ret_code = (Integer) mMidSDKHelper.getDeclaredMethod("InitSdk",
                    Context.class, boolean.class, mIdentifyListener)
                    .invoke(null, context, true, Proxy.newProxyInstance(context.getClassLoader(),
                            new Class[]{mIdentifyListener}, identifyListenerHandler));
            FYLog.d("MdidSdkHelper ErrorCode : " + ret_code);
            switch (ret_code) {
                // For this code only, a 2000 ms timer reports an error unless OnSupport has set
                // isDelay by then. Any other code is only logged.
                case INIT_ERROR_RESULT_DELAY:
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //等两秒后监听未执行
                            if (!isDelay) {
                                reflectInterface.onOAIDReflectError("反射失败");//监听失败
                            }
                        }
                    }, 2000);
                    break;
                default:
                    //其他返回码不处理
            }
        } catch (Exception e) {
            // A missing InitSdk or InitEntry method, or a non-Integer result, also ends here.
            FYLog.d(e.toString());
            reflectInterface.onOAIDReflectError("反射失败");//获取MdidSdkHelper 失败
        }
    }


    /**
     * 初始化反射监听
     */
    private static void initInvokeListener() {
        // Layouts are probed newest first. If the helper class is missing, the method stops and
        // the other fields keep whatever a previous run set. Each fallback reassigns both
        // interfaces. If every layout fails, mIdSupplier is never assigned, so on a first run it
        // stays null and getOAID reports the error.
        try {
            mMidSDKHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        } catch (ClassNotFoundException e) {
            FYLog.d(e.toString());
            return;
        }
        // 尝试 1.0.22 版本
        try {
            FYLog.d(" 尝试 1.0.22 版本");
            mIdentifyListener = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            mIdSupplier = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
        } catch (Exception e) {
            try {
                FYLog.d("尝试 1.0.13 - 1.0.21 版本");
                mIdentifyListener = Class.forName("com.bun.supplier.IIdentifierListener");
                mIdSupplier = Class.forName("com.bun.supplier.IdSupplier");

                // The newest layout never touches jLibrary; only these older layouts load it.
                jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");
            } catch (Exception e1) {
                try {
                    // 尝试 1.0.5 - 1.0.13  版本
                    FYLog.d("尝试 1.0.5 - 1.0.13 版本");
                    mIdentifyListener = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
                    mIdSupplier = Class.forName("com.bun.miitmdid.supplier.IdSupplier");

                    jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");
                } catch (Exception e2) {
                }
            }
        }
    }

    class IdentifyListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // For OnSupport, args[0] is the support flag and args[1] is the supplier whose
                // getOAID is read by reflection. When support is false, nothing is reported from
                // here.
                if ("OnSupport".equals(method.getName())) {
                    boolean isSupport = (boolean) args[0];
                    if (isSupport) {
                        // Set before the id is read, so the delayed check stays quiet even if the
                        // read fails; the catch below then reports the error instead.
                        isDelay = true;
                        FYLog.d("OnSupport:" + mOAID);
                        mOAID = (String) mIdSupplier.getDeclaredMethod("getOAID").invoke(args[1]);
                        reflectInterface.onOAIDReflect(mOAID);
                    }
                } else {
                    // Any other method routed through the proxy counts as a listener failure.
                    isDelay = false;
                    reflectInterface.onOAIDReflectError("反射失败");//监听失败
                }
            } catch (Exception e) {
                reflectInterface.onOAIDReflectError("反射失败");//监听失败
            }
            return "";
        }
    }

}
