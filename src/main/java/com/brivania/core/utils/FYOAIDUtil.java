/*
 * Gives callers the OAID through FYOAIDControllerInterface, trying in order the in-memory copy,
 * the value stored under FYCORE_OAID_ID_STORAGE_KEY, and then FYOAIDHelper. Devices below Android
 * P get an error at once. A non-empty id from the helper is stored and reported. An empty one
 * triggers getNextOaid, which calls getOAID again at most three times and only within
 * FYCORE_OAID_TIME milliseconds of delayTime.
 */
package com.brivania.core.utils;

import android.app.Application;
import android.os.Build;

import com.brivania.core.api.FYOAIDControllerInterface;
import com.brivania.core.api.FYOAIDReflectInterface;
import com.brivania.core.base.FYAPP;

/**
 * @description 获取oaid
 */
public class FYOAIDUtil {
    //缓存id
    public static final String FYCORE_OAID_ID_STORAGE_KEY = "FYCORE_OAID_STORAGE_KEY";
    //延时3s
    public static final int FYCORE_OAID_TIME = 3000;
    private static FYOAIDUtil instance = null;
    /**
     * Shared by all callers. It is filled from storage or the helper callback and cleared on
     * failure.
     */
    private static String     mOaid;
    //计算重新获取时间差
    private long delayTime;
    /**
     * Time of the latest retry, compared with delayTime to enforce the 3 s window.
     */
    private long nextDelayTime;
    //防止一直获取
    private int count = 0;

    public static FYOAIDUtil getInstance() {
        if (null == instance) {
            instance = new FYOAIDUtil();
        }
        return instance;
    }

    private FYOAIDUtil() {
    }

    /**
     * 获取oaid
     * 获取成功后，后面的调用走缓存
     */
    public String getOAID(final FYOAIDControllerInterface listener) {
        //判断安卓版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            FYLog.d("安卓版本太低，获取不到oaid");
            listener.onOAIDGetError("安卓版本太低，获取不到oaid");//安卓版本太低，获取不到oaid
            return "";
        }

        FYLog.d("从内存获取设备号>>oaid:" + mOaid);
        if (!FYStringUtils.isEmpty(mOaid)) {
            //设备不会变更，从内存里面取
            listener.onOAIDGetComplete(mOaid);
            return mOaid;
        }

        //第一次从本地缓存取
        final FYStorageUtils storageUtils = new FYStorageUtils();
        // Storage is read only while the memory copy is empty. A hit fills mOaid, so later calls
        // stop at the memory check.
        String oaid = storageUtils.getString(FYCORE_OAID_ID_STORAGE_KEY);
        if (!FYStringUtils.isEmpty(oaid)) {
            FYLog.d("从存储获取>>oaid:" + oaid);
            mOaid = oaid;
            listener.onOAIDGetComplete(mOaid);
            return mOaid;
        }
        //判断是否有下一次获取..3s内有效(存储在delayTime)。
        // A retry comes within 3 s of delayTime, so a call after that starts a new window.
        if (delayTime == 0 || System.currentTimeMillis() - delayTime > FYCORE_OAID_TIME) {
            // Resetting count together with the window start gives each window its own three
            // retries.
            delayTime = System.currentTimeMillis();
            count = 0;
        }

        try {
            Application application = FYAPP.getInstance().getApplication();
            // The helper calls back synchronously when it holds a cached id, so mOaid is already
            // set when this method returns. Otherwise the return below is usually empty and the
            // result comes through the listener.
            FYOAIDHelper.getInstance().getOAID(application, new FYOAIDReflectInterface() {
                @Override
                public void onOAIDReflect(String oaid) {
                    // The all-zeros value counts as a failure: mOaid is cleared and nothing is
                    // stored.
                    if (!"00000000-0000-0000-0000-000000000000".equals(oaid)) {
                        mOaid = oaid;
                        // An empty id is kept in mOaid, so the retry's memory check falls through
                        // to storage and the helper again.
                        if (FYStringUtils.isEmpty(oaid)) {
                            //获取到空值，再次获取
                            getNextOaid(listener);
                        } else {
                            storageUtils.setString(FYCORE_OAID_ID_STORAGE_KEY, FYStringUtils.clearNull(mOaid));
                            listener.onOAIDGetComplete(mOaid);
                        }
                    } else {
                        mOaid = "";
                        listener.onOAIDGetError("设备获取oaid失败");//设备获取oaid失败
                    }
                }

                @Override
                public void onOAIDReflectError(String msg) {
                    // Helper errors are passed on with the helper's message appended, and no retry
                    // is made.
                    listener.onOAIDGetError("设备获取oaid失败," + msg);//设备获取oaid失败
                }
            });
        } catch (Exception e) {
            listener.onOAIDGetError("设备获取oaid失败");//设备获取oaid失败
            mOaid = "";
        }
        return FYStringUtils.clearNull(mOaid);
    }

    /**
     * 获取结果为空，需要再次获取
     */
    private void getNextOaid(FYOAIDControllerInterface listener) {
        // Example: with delayTime 10000, a retry at 12500 gives time 2500 and calls getOAID again,
        // while one at 13200 gives 3200 and fails. A fourth empty result in one window fails on
        // count alone.
        count++;
        if (count > 3) {
            listener.onOAIDGetError("超过3次设备获取oaid失败");//设备获取oaid失败
            return;
        }
        nextDelayTime = System.currentTimeMillis();
        //当前时间早于首次获取时间
        if (delayTime > nextDelayTime) {
            listener.onOAIDGetError("设备获取oaid失败");//设备获取oaid失败
            return;
        }
        long time = nextDelayTime - delayTime;
        if (FYCORE_OAID_TIME < time) {
            listener.onOAIDGetError("超过3S设备获取oaid失败");//设备获取oaid失败
            return;
        }
        getOAID(listener);
    }

}
