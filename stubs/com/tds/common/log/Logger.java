// Stand-in for the TDS common library's com.tds.common.log.Logger (writes to the Android log).
package com.tds.common.log;

import android.util.Log;

public class Logger {

    private static final Logger COMMON = new Logger();

    public static Logger getCommonLogger() {
        return COMMON;
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
