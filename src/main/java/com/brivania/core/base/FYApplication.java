/*
 * Application subclass that stores itself in a static field on creation and then hands itself to
 * FYAPP's init; getInstance returns null until onCreate has run.
 */
package com.brivania.core.base;

import android.app.Application;

/**
 * 框架的Application(所有App相关初始化操作 如 初始化第三方sdk 初始化框架可以在这里进行)
 */
public class FYApplication extends Application {

    private static FYApplication instance;

    public static FYApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FYAPP.getInstance().init(this);
    }
}
