/*
 * ExampleGame is an Activity that wires XDSDK into its own lifecycle. onCreate registers the
 * callback before initSDK, so the init result has a receiver. A successful init triggers
 * XDSDK.login, so the login outcome arrives later through the same callback object. onResume,
 * onStop and activity results are relayed to the SDK. Every callback method only prints its event
 * and any message or token through print.
 */
package com.xd.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDSDK;

/**
 * An example game (not part of the SDK): what a game does with the SDK. It sets the callback,
 * inits in onCreate, relays onResume/onStop and activity results, and logs in once init succeeds.
 * Each result is printed.
 */
public class ExampleGame extends Activity {

    /**
     * The app id handed to initSDK; it is public so other code can read the same value.
     */
    public static final String APP_ID = "example-game";

    /**
     * One callback instance is held for the activity's life, and it is the object registered with
     * XDSDK.setCallback.
     */
    private final XDCallback callback = new XDCallback() {
        @Override
        public void onInitSucceed() {
            print("onInitSucceed");
            // Login starts only after init reports success, so onInitFailed never leads to a login
            // attempt.
            XDSDK.login();
        }

        @Override
        public void onInitFailed(String msg) {
            print("onInitFailed: " + msg);
        }

        @Override
        public void onLoginSucceed(String token) {
            print("onLoginSucceed: " + token);
        }

        @Override
        public void onLoginFailed(String msg) {
            print("onLoginFailed: " + msg);
        }

        @Override
        public void onLoginCanceled() {
            print("onLoginCanceled");
        }

        @Override
        public void onLogoutSucceed() {
            print("onLogoutSucceed");
        }

        @Override
        public void onPayCompleted() {
            print("onPayCompleted");
        }

        @Override
        public void onPayFailed(String msg) {
            print("onPayFailed: " + msg);
        }

        @Override
        public void onPayCanceled() {
            print("onPayCanceled");
        }

        @Override
        public void onGuestBindSucceed(String token) {
            print("onGuestBindSucceed: " + token);
        }

        @Override
        public void onGuestBindFailed(String msg) {
            print("onGuestBindFailed: " + msg);
        }

        @Override
        public void onRealNameSucceed() {
            print("onRealNameSucceed");
        }

        @Override
        public void onRealNameFailed(String msg) {
            print("onRealNameFailed: " + msg);
        }

        @Override
        public void onProtocolAgreed() {
            print("onProtocolAgreed");
        }

        @Override
        public void onProtocolOpenSucceed() {
            print("onProtocolOpenSucceed");
        }

        @Override
        public void onProtocolOpenFailed(String msg) {
            print("onProtocolOpenFailed: " + msg);
        }

        @Override
        public void onBindTaptapSucceed(String msg) {
            print("onBindTaptapSucceed: " + msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is set before initSDK so that any result init reports already has a
        // receiver.
        XDSDK.setCallback(callback);
        XDSDK.initSDK(this, APP_ID, "example", "1.0", false, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XDSDK.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XDSDK.onStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed unchanged to XDSDK after the framework's own handling.
        XDSDK.onActivityResultData(requestCode, resultCode, data);
    }

    /**
     * The "[game]" prefix keeps these lines apart from the "[player]" and "[screen on top]" lines
     * that ExampleGameRun prints into the same output.
     */
    static void print(String line) {
        System.out.println("[game] " + line);
    }
}
