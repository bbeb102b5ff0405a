/*
 * Keeps an offset between the server clock and the device clock. setServerTime schedules
 * getServerTimeWithRequest after the current delay. A failed or unparsable response raises the
 * delay and schedules again, so requests repeat until one succeeds. getServerTime adds the offset,
 * which is zero until a success, to the device time.
 */
package com.brivania.core.utils;

import android.os.Handler;

import com.android.volley.Request;
import com.brivania.core.volley.FYVolley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @description server时间
 */
public class FYServerTime {
    private static       FYServerTime instance                  = null;
    private static final String       FYCServerTimeURL          = "";
    private FYVolley volley = new FYVolley(Request.Method.GET);
    /**
     * Wait before each request. increaseDelay raises it to 10000, 20000 and 30000 ms after 10, 20
     * and 30 failures.
     */
    private int delay = 5000;
    private int failureTimes = 0;
    private Long timeDifference = 0L;

    private FYServerTime() {
    }

    public static FYServerTime getInstance() {
        if (null == instance) {
            instance = new FYServerTime();
        }
        return instance;
    }

    public void setServerTime() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getServerTimeWithRequest();
            }
        };

        // new Handler() binds to the calling thread's Looper, so setServerTime needs a thread that
        // has one, including when it is called from the response callback.
        Handler handler = new Handler();
        handler.postDelayed(runnable, delay);
    }

    public void getServerTimeWithRequest() {
        // Captured before sending so the round trip can be measured.
        final Long requestStartTime = System.currentTimeMillis();

        volley.setHttpMethod(Request.Method.GET);
        volley.setTimeout(1);
        HashMap<String, String> map = new HashMap<>();

        volley.request(FYCServerTimeURL, map, new FYVolley.FYVolleyResponse() {
            @Override
            public void onResponse(boolean success, String value, Map httpInfo) {
                if (success) {
                    JSONObject object = FYJSONUtils.jsonToJSONObject(value);
                    long responseEndTime = System.currentTimeMillis();
                    String timestamp = object.optString("");
                    if (!FYStringUtils.isEmpty(timestamp) && FYStringUtils.isInteger(timestamp)) {
                        // The server timestamp is matched to the midpoint of the round trip.
                        // Example: start 1000, end 1200 and server 1500 give 1500 - 100 - 1000 =
                        // 400, so getServerTime returns device time plus 400.
                        timeDifference = Long.valueOf(timestamp) - (responseEndTime - requestStartTime) / 2 - requestStartTime;
                    } else {
                        //请求成功但是解析出错，按照失败尝试
                        increaseDelay();
                        setServerTime();
                    }
                } else {
                    increaseDelay();
                    setServerTime();
                }
            }
        });
    }

    private void increaseDelay() {
        ++failureTimes;
        // The checks run in order and the last matching threshold wins, so at 35 failures the
        // delay is 30000.
        if (failureTimes >= 10) {
            delay = 10000;
        }
        if (failureTimes >= 20) {
            delay = 20000;
        }
        if (failureTimes >= 30) {
            delay = 30000;
        }
    }

    private void resetDelay() {
        delay = 3000;
        failureTimes = 0;
    }

    public long getServerTime() {
        return System.currentTimeMillis() + timeDifference;
    }
}
