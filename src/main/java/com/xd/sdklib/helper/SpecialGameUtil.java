/*
 * Picks per-game-type variants of UI colours, layout names, API endpoints and real-name dialogs by
 * comparing the shared XDCore.mGametype against the TapTap and Moment types. Every getter and
 * dialog opener reads that field at call time, so a change to it affects the next call without any
 * reset here. Colour and layout choices split only on TapTap, while the login, guest and bind URLs
 * split on TapTap or Moment, moving those games one API version up. Real-name calls are forwarded
 * unchanged to GameAuthDialog for TapTap and to RealNameAndPhoneDialog for every other type.
 */
package com.xd.sdklib.helper;

import android.content.Context;

import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;

import org.json.JSONObject;

public class SpecialGameUtil {
    /**
     * True only when the game type equals the TapTap value; any other type, including Moment,
     * yields false.
     */
    public static boolean isTapTapGame() {
        return XDCore.mGametype == XDCore.XDGameType.XDGameTypeTapTap;
    }


    public static boolean isMomentGame() {
        return XDCore.mGametype == XDCore.XDGameType.XDGameTypeMoment;
    }

    /**
     * Returns a colour as a "#RRGGBB" string: the first for TapTap, the second for every other
     * game type.
     */
    public static String getMainColor(){
        if( isTapTapGame() ) {
            return "#00B9C8";
        } else {
            return "#FF6600";
        }
    }

    /**
     * Layout names are returned as plain strings; TapTap gets its own name and all other game
     * types share the default one.
     */
    public static String getAlertLayout(){
        if(isTapTapGame()){
            return "alert_container_taptap";
        } else {
            return "alert_container";
        }
    }

    public static String getUserCenterLayout(){
        if(isTapTapGame()){
            return "usercenter_new";
        } else {
            return "usercenter";
        }
    }

    public static String getGameLimitLayout(){
        if(isTapTapGame()){
            return "game_limit_tip";
        } else {
            return "dialog_guest_tip";
        }
    }

    public static String getRealNameLayout(){
        if(isTapTapGame()){
            return "gameauth";
        } else {
            return "viewpage_name_phone_container";
        }
    }

    /**
     * Example: for a Moment or TapTap game this returns the v3 TapTap authorization URL, and for
     * any other type the v2 one.
     */
    public static String getTapTapLoginUrl(){
        if(isTapTapGame() || isMomentGame()){
            return "https://api-sdk.gamesvc.example/v3/authorizations/taptap";
        } else {
            return "https://api-sdk.gamesvc.example/v2/authorizations/taptap";
        }
    }

    public static String getAppleLoginUrl(){
        if(isTapTapGame() || isMomentGame()){
            return "https://api-sdk.gamesvc.example/v3/authorizations/apple";
        } else {
            return "https://api-sdk.gamesvc.example/v2/authorizations/apple";
        }
    }
    public static String getQQLoginUrl(){
        if(isTapTapGame() || isMomentGame()){
            return "https://api-sdk.gamesvc.example/v3/authorizations/qq";
        } else {
            return "https://api-sdk.gamesvc.example/v2/authorizations/qq";
        }
    }

    public static String getWXLoginUrl(){
        if(isTapTapGame() || isMomentGame()){
            return "https://api-sdk.gamesvc.example/v3/authorizations/weixin";
        } else {
            return "https://api-sdk.gamesvc.example/v2/authorizations/weixin";
        }
    }

    /**
     * Guest endpoints sit one version lower than login: v2 for TapTap or Moment, v1 for every
     * other type.
     */
    public static String getCreateGuestUrl(){
        if(isTapTapGame() || isMomentGame()){
            return "https://api-sdk.gamesvc.example/v2/user/create_tmpuser";
        } else {
            return "https://api-sdk.gamesvc.example/v1/user/create_tmpuser";
        }
    }

    public static String getGuestBindUrl(){
        if(isTapTapGame() || isMomentGame()){
            return "https://api-sdk.gamesvc.example/v2/user/bind_tmpuser";
        } else {
            return "https://api-sdk.gamesvc.example/v1/user/bind_tmpuser";
        }
    }


    /**
     * Each openRealNameDialog overload forwards its arguments as-is to the dialog class chosen by
     * isTapTapGame.
     */
    public static void openRealNameDialog(){
        if(isTapTapGame()){
            GameAuthDialog.openGameAuthDialog();
        } else {
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog();
        }
    }

    public static void openRealNameDialog(int needHave){
        if(isTapTapGame()){
            GameAuthDialog.openGameAuthDialog(needHave);
        } else {
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog(needHave);
        }
    }

    public static void openRealNameDialog(OnResultListener listener, int needHave){
        if(isTapTapGame()){
            GameAuthDialog.openGameAuthDialog(listener, needHave);
        } else {
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog(listener, needHave);
        }
    }

    /**
     * Delegates with isCanBackPress set to true, so back presses stay enabled unless the
     * five-argument overload is used.
     */
    public static void openRealNameDialog(OnResultListener listener, int needHave, final BackPressListener backPressListener){
        openRealNameDialog( listener, needHave, backPressListener, true);
    }

    /**
     * Each dialog class has its own BackPressListener type, so the caller's listener is wrapped
     * once per branch; a null backPressListener passes null through rather than a wrapper.
     */
    public static void openRealNameDialog(OnResultListener listener, int needHave, final BackPressListener backPressListener, boolean isCanBackPress){
        // Built before the branch even though only the TapTap path passes it on; on the other path
        // it is simply dropped.
        GameAuthDialog.BackPressListener gListener = null;
        if(backPressListener != null){
            gListener = new GameAuthDialog.BackPressListener() {
                @Override
                public void onBack() {
                    backPressListener.onBack();
                }
            };
        }

        if(isTapTapGame()){
            GameAuthDialog.openGameAuthDialog( listener, needHave, gListener, isCanBackPress);
        } else {
            // A second wrapper is needed because RealNameAndPhoneDialog expects its own listener
            // type; it forwards onBack to the same caller listener.
            RealNameAndPhoneDialog.BackPressListener pListnener = null;
            if(backPressListener != null){
                pListnener = new RealNameAndPhoneDialog.BackPressListener(){

                    @Override
                    public void onBack() {
                        backPressListener.onBack();
                    }
                };
            }
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog(listener, needHave, pListnener, isCanBackPress);
        }
    }

    /**
     * Same split as openRealNameDialog: context, params, listener and needHave go unchanged to the
     * TapTap or default dialog's checkRealName.
     */
    public static void checkRealName(Context context, JSONObject params, OnResultListener onResultListener, int needHave){
        if(isTapTapGame()){
            GameAuthDialog.checkRealName(context, params, onResultListener, needHave);
        } else {
            RealNameAndPhoneDialog.checkRealName(context,params,onResultListener,needHave);
        }
    }

    /**
     * Returns the same v2 URL for every game type; the token value is meant to be appended
     * directly after the trailing "access_token=".
     */
    public static String getUserInfoUrl(){
        return "https://api-sdk.gamesvc.example/v2/user?access_token=";
    }

    /**
     * Caller-facing back callback, independent of the dialog classes, so callers need not know
     * which dialog will open.
     */
    public interface BackPressListener{
        void onBack();
    }
}
