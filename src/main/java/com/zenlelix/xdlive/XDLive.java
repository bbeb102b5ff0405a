/*
 * Shows a live-stream dialog (HomeFragment) over an Activity and forwards function calls to
 * InvokeFuncService. The three openXDLive overloads take the same steps: dismiss any fragment
 * still held in the static homeFragment, require an XDSDK login, build arguments from the app id,
 * the access token and an optional URL, wrap the user's callback, and show the fragment with the
 * tag "home". homeFragment is cleared when the fragment reports it has closed or when closeXDLive
 * is called. invokeFunc passes JSON objects through, while invokeFun takes and returns strings and
 * answers with an error JSON when the input does not parse.
 */
package com.zenlelix.xdlive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.xd.xdsdk.XDSDK;
import com.zenlelix.xdlive.view.HomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class XDLive {
    /**
     * Holds at most one fragment; each open call replaces it after dismissing the previous one.
     */
    private static HomeFragment homeFragment;
    /**
     * Read only when an event fires, so a setCallback made after opening still takes effect; when
     * it is null, open and close events are dropped.
     */
    private static XDLiveCallback callback;

    /**
     * Among the overloads, only the four-argument openXDLive passes an orientation on to the
     * fragment.
     */
    public static final int XDLiveOrientationDefault = 0;
    public static final int XDLiveOrientationPortrait = 1;
    public static final int XDLiveOrientationLandscape = 2;

    public interface XDLiveCallback {
        void onXDLiveOpen();

        void onXDLiveClosed();
    }

    public interface FuncResultListener {
        void onResult(JSONObject jsonObject);
    }

    public interface FunResultStringListener {
        void onResult(String result);
    }

    public static void setCallback(XDLiveCallback xdliveCallback) {
        callback = xdliveCallback;
    }

    /**
     * 打开直播页面
     * @param context 用于显示页面的 Activity
     * @param app_id 应用 id
     * @param extraData 页面地址，为空时不传
     * @param orientation 横竖屏
     */
    public static void openXDLive(final Context context, String app_id, String extraData, int orientation) {
        // Any dialog already open is dismissed before a new one is created. The fragment itself is
        // dismissed, so one whose dialog is not created yet (show is asynchronous) is removed too.
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }

        // When not logged in, the earlier dialog has still been dismissed above, and only an error
        // is logged.
        if(XDSDK.isLoggedIn()) {
            homeFragment = new HomeFragment();
            // The wrapper looks up the static callback at event time instead of capturing it now.
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    // Clearing the field means the next open does not try to dismiss a fragment
                    // that has already closed.
                    homeFragment = null;
                }
            });
            Bundle args = new Bundle();
            args.putString("app_id", app_id);
            // The token is read once, at open time, and passed to the fragment in its arguments.
            args.putString("token", XDSDK.getAccessToken());
            // An empty extraData is treated like null: the "url" key is then left out entirely.
            if (extraData != null && extraData.length() > 0) {
                args.putString("url", extraData);
            }
            homeFragment.setArguments(args);
            homeFragment.setXDLiveOrientation(orientation);
            // context must be an Activity; any other Context fails at this cast with a
            // ClassCastException.
            homeFragment.show(((Activity) context).getFragmentManager(), "home");
        }else{
            Log.e(XDLive.class.getSimpleName(),"Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * Same steps as the four-argument overload, except that setXDLiveOrientation is never called.
     */
    public static void openXDLive(final Context context, String app_id, String extraData) {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if(XDSDK.isLoggedIn()) {
            homeFragment = new HomeFragment();
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    homeFragment = null;
                }
            });
            Bundle args = new Bundle();
            args.putString("app_id", app_id);
            args.putString("token", XDSDK.getAccessToken());
            if (extraData != null && extraData.length() > 0) {
                args.putString("url", extraData);
            }
            homeFragment.setArguments(args);
            homeFragment.show(((Activity) context).getFragmentManager(), "home");
        }else{
            Log.e(XDLive.class.getSimpleName(),"Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * Same steps again, but with neither a "url" argument nor an orientation.
     */
    public static void openXDLive(final Context context, String app_id) {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if(XDSDK.isLoggedIn()) {
            homeFragment = new HomeFragment();
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    homeFragment = null;
                }
            });
            Bundle args = new Bundle();
            args.putString("app_id", app_id);
            args.putString("token", XDSDK.getAccessToken());
            homeFragment.setArguments(args);
            homeFragment.show(((Activity) context).getFragmentManager(), "home");
        }else{
            Log.e(XDLive.class.getSimpleName(),"Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    public static void closeXDLive() {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
            // The reference is cleared here at once, without waiting for the fragment's close
            // callback.
            homeFragment = null;
        }
    }

    public static void invokeFunc(final JSONObject json, final FuncResultListener resultListener) {
        InvokeFuncService.INSTANCE.invoke(json, new InvokeFuncService.OnFuncCallbackListener() {
            @Override
            public void onFuncCallback(JSONObject data) {
                // The listener receives the service's data exactly as given, which may be null,
                // and it must itself be non-null.
                resultListener.onResult(data);
            }
        });
    }

    /**
     * unityCallbackId is used only in the error reply; on success the listener gets
     * data.toString(), or "" when data is null.
     */
    public static void invokeFun(String unityCallbackId, String jsonStr, final FunResultStringListener resultListener) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            InvokeFuncService.INSTANCE.invoke(json, new InvokeFuncService.OnFuncCallbackListener() {
                @Override
                public void onFuncCallback(JSONObject data) {
                    resultListener.onResult(data == null ? "" : data.toString());
                }
            });
        } catch (JSONException e) {
            // For input that is not JSON, e.g. "abc" with id "7", the listener gets an object
            // holding unity_callback_id "7", status -1 and msg "illegal params".
            JSONObject errJson = new JSONObject();
            try {
                errJson.put("unity_callback_id", unityCallbackId);
                errJson.put("status", -1);
                errJson.put("msg", "illegal params");
                // The error reply is sent only if every put succeeds; otherwise the exception is
                // printed and the listener is never called.
                resultListener.onResult(errJson.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
}
