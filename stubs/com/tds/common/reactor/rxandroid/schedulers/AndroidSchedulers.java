// Stand-in for the TDS common library's repackaged RxAndroid: com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers
// (mainThread: posts the work to the main looper).
package com.tds.common.reactor.rxandroid.schedulers;

import android.os.Handler;
import android.os.Looper;

import com.tds.common.reactor.Scheduler;

public class AndroidSchedulers {

    public static Scheduler mainThread() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }
}
