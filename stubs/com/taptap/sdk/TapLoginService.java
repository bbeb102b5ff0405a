// Stand-in for the TapTap login SDK's ISC service "TapLogin" (registered by TdsInitializer.init, as the TDS SDK's
// init registers its modules): login signs in the device's account with a new token and answers, on the main
// looper, with an Intent whose "token" extra holds the token JSON; the current token (an IscException when signed
// out) and profile as JSON.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;

import org.json.JSONException;

@IscService("TapLogin")
public class TapLoginService {

    @IscMethod("login")
    public static Observable<Intent> login(Activity activity, String source, String[] permissions) {
        return Observable.create(new Observable.OnSubscribe<Intent>() {
            @Override
            public void call(Subscriber<? super Intent> subscriber) {
                AccessToken token = AccessToken.create(activity);
                AccessToken.setCurrentAccessToken(token);
                subscriber.onNext(new Intent().putExtra("token", token.toJsonString()));
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    @IscMethod("currentAccessToken")
    public static String currentAccessToken() throws IscException {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            throw new IscException("not logged in");
        }
        return token.toJsonString();
    }

    @IscMethod("setCurrentAccessToken")
    public static void setCurrentAccessToken(String token) throws JSONException {
        AccessToken.setCurrentAccessToken(new AccessToken(token));
    }

    @IscMethod("currentProfile")
    public static String currentProfile() {
        Profile profile = TapLoginHelper.currentProfile();
        return profile == null ? null : profile.toJsonString();
    }
}
