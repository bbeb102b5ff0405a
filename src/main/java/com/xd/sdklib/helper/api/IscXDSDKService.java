/*
 * Exposes XDSDK operations to other SDK modules through the ISC service registry, registered as
 * "IscXDSDKService", with each method published under the string in its IscMethod annotation.
 * Callback-based XDSDK calls are wrapped in Observables, so no request is made until someone
 * subscribes. When the OnResultListener fires, the result is mapped to onNext for code 0 or to
 * onError carrying the result text, and then onCompleted is signalled. Getters and calls that
 * return nothing pass straight through to XDSDK.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDSDK;

import org.json.JSONObject;

/**
 * XDSDK 开放给其他Sdk的方法<br>
 *
 */
@IscService("IscXDSDKService")
public class IscXDSDKService {

    /**
     * The annotation string is what the registry publishes, not the Java method name, so the two
     * can differ, as with getTokenByLoginTap below.
     */
    @IscMethod("getAdChannelName")
    public static String getAdChannelName(Context context) {
        return XDSDK.getAdChannelName(context);
    }

    @IscMethod("getCurrentTapToken")
    public static Observable<String> getCurrentTapToken(boolean useCache) {
        // Observable.create only stores the OnSubscribe, so XDSDK.getCurrentTapToken runs when a
        // subscriber arrives and runs again for each further subscription, passing along the
        // useCache flag captured from the argument.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                XDSDK.getCurrentTapToken(useCache, new OnResultListener() {
                    @Override
                    public void onResult(int code, String result) {
                        // Code 0 means success and the result string is emitted as the value. Any
                        // other code becomes an error whose message is the result text, so code -1
                        // with "not login" arrives as RuntimeException("not login").
                        if (code == 0) {
                            subscriber.onNext(result);
                        } else {
                            subscriber.onError(new RuntimeException(result));
                        }
                        // Reached after either branch, so a subscriber sees onCompleted whether
                        // the call succeeded or failed.
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    @IscMethod("getCurrentUserInfo")
    public static Observable<String> getCurrentUserInfo() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // Same success and error mapping as above, applied to the current user's info
                // string from XDSDK.
                XDSDK.getCurrentUserInfo(new OnResultListener() {
                    @Override
                    public void onResult(int code, String result) {
                        if (code == 0) {
                            subscriber.onNext(result);
                        } else {
                            subscriber.onError(new RuntimeException(result));
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    @IscMethod("getTokenByLoginTap")
    public static Observable<String> getTokenByLoginTap() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // Published as "getTokenByLoginTap" but delegates to XDSDK.getTapToken, which
                // takes no cache flag, unlike getCurrentTapToken.
                XDSDK.getTapToken(new OnResultListener() {
                    @Override
                    public void onResult(int code, String result) {
                        if (code == 0) {
                            subscriber.onNext(result);
                        } else {
                            subscriber.onError(new RuntimeException(result));
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    @IscMethod("validateTapToken")
    public static Observable<String> validateTapToken(final JSONObject params) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                XDSDK.validateTapToken(params, new OnResultListener() {
                    @Override
                    public void onResult(int code, String result) {
                        if (code == 0) {
                            subscriber.onNext(result);
                        } else {
                            subscriber.onError(new RuntimeException(result));
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    @IscMethod("bindTapAccount")
    public static Observable<String> bindTapAccount(final JSONObject params) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // params goes to XDSDK unchanged, and the bind outcome reaches the subscriber
                // through the same code-0 rule.
                XDSDK.bindTapAccount(params, new OnResultListener() {
                    @Override
                    public void onResult(int code, String result) {
                        if (code == 0) {
                            subscriber.onNext(result);
                        } else {
                            subscriber.onError(new RuntimeException(result));
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    @IscMethod("openBindTapDialog")
    public static Observable<String> openBindTapDialog() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // The dialog's result is reported only when XDSDK invokes the listener, so the
                // subscriber gets nothing until then.
                XDSDK.openBindTapDialog(new OnResultListener() {
                    @Override
                    public void onResult(int code, String result) {
                        if (code == 0) {
                            subscriber.onNext(result);
                        } else {
                            subscriber.onError(new RuntimeException(result));
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Runs synchronously and reports no result, so callers cannot learn whether the info was
     * accepted.
     */
    @IscMethod("sendRealNameInfo")
    public static void sendRealNameInfo(String realName, String idCard) {
        XDSDK.sendRealNameInfo(realName, idCard);
    }

    @IscMethod("openUserMoment")
    public static void openUserMoment(String config, String xdId) {
        XDSDK.openUserMoment(config, xdId);
    }
}
