/*
 * FYAPP is a process-wide singleton that holds the Application passed to init and a weak reference
 * to the latest created or resumed Activity. Lifecycle callbacks registered in init keep that
 * reference current. Other code reads getApplication; FYVolley, for example, takes its cache
 * directory from it. Until init has run, both getters return null.
 */
package com.brivania.core.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 框架的全局入口: 持有 Application, 并记录当前最上层的 Activity
 */
public class FYAPP {

    private static FYAPP instance;

    private Application mApplication;

    // 最近创建或回到前台的 Activity
    private WeakReference<Activity> mTopActivity;

    private FYAPP() {
    }

    public static FYAPP getInstance() {
        if (instance == null) {
            instance = new FYAPP();
        }
        return instance;
    }

    /**
     * FYApplication.onCreate 调用, 之后 getApplication 和 getTopActivity 可用
     */
    public void init(Application application) {
        mApplication = application;
        // 新的 Application 还没有 Activity
        mTopActivity = null;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both creation and resume update the top, so returning to an earlier activity
                // makes it the top again.
                mTopActivity = new WeakReference<Activity>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mTopActivity = new WeakReference<Activity>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The check goes through getTopActivity, so destroying an activity that is not the
                // current top leaves the reference in place.
                if (getTopActivity() == activity) {
                    mTopActivity = null;
                }
            }
        });
    }

    public Application getApplication() {
        return mApplication;
    }

    /**
     * 当前最上层的 Activity, 没有时为 null
     */
    public Activity getTopActivity() {
        // The weak reference lets a finished activity be collected; after that, get() yields null
        // even before onActivityDestroyed clears the field.
        return mTopActivity == null ? null : mTopActivity.get();
    }
}
