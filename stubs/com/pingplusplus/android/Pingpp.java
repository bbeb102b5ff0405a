// Stand-in for the Ping++ SDK (com.pingplusplus.android.Pingpp), a billing stand-in: createPayment opens the
// stand-in PaymentActivity for result (REQUEST_CODE_PAYMENT); it answers unpaid ("cancel", or "fail" for a bad
// charge) in the result intent's pay_result, unless a test has called setPaidForTest(true).
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Pingpp {

    public static final int REQUEST_CODE_PAYMENT = 0x3f1;

    public static boolean DEBUG = false;

    static volatile boolean paidForTest;

    /** For tests only: makes the next payments succeed. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void createPayment(Activity activity, String data) {
        if (DEBUG) {
            Log.d("PING++", "createPayment: " + data);
        }
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_CHARGE, data);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
