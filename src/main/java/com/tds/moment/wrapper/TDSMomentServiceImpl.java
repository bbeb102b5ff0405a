/*
 * Forwards each bridge call to TapTapMomentSdk, turning the int orientation argument into a fresh
 * Config per call and passing the other arguments through unchanged. setMomentCallback turns SDK
 * callbacks back into JSON strings for the bridge, and setRequestOrientation applies an SDK
 * orientation constant to an Activity directly.
 */
package com.tds.moment.wrapper;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.utils.BridgeJsonHelper;
import com.tds.moment.TapTapMomentSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态 sdk 方法实现类.
 */
public class TDSMomentServiceImpl implements TDSMomentService {
    @Override
    public void setMomentCallback(final BridgeCallback bridgeCallback) {
        // The anonymous listener captures bridgeCallback, so each SDK callback it receives is sent
        // to the callback passed here.
        TapTapMomentSdk.setCallback(new TapTapMomentSdk.TapMomentCallback() {
            @Override
            public void onCallback(int code, String message) {
                // Packs the result as an object with the keys code and message; for example, code
                // 0 with message "ok" becomes one JSON string holding both fields.
                Map<String, Object> map = new HashMap<>();
                map.put("code", code);
                map.put("message", message);
                bridgeCallback.onResult(BridgeJsonHelper.object2JsonString(map));
            }
        });
    }

    @Override
    public void initSdk(String appId, Activity activity) {
        TapTapMomentSdk.initSdk(activity, appId);
    }

    @Override
    public void initSdk(String appId, Activity activity, boolean regionType) {
        TapTapMomentSdk.initSdk(activity, appId, regionType);
    }

    @Override
    public void getNoticeData() {
        TapTapMomentSdk.getNoticeData();
    }
    
    @Override
    public void openTapMoment(int requestedOrientation) {
        // A new Config is built on every call, so no orientation setting carries over from one
        // call to the next.
        TapTapMomentSdk.Config config = new TapTapMomentSdk.Config();
        config.orientation = requestedOrientation;
        TapTapMomentSdk.openTapMoment(config);
    }

    @Override
    public void openSceneEntryMoment(int requestedOrientation, String sceneId) {
        TapTapMomentSdk.Config config = new TapTapMomentSdk.Config();
        config.orientation = requestedOrientation;
        TapTapMomentSdk.openSceneEntryMoment(config, sceneId);
    }

    @Override
    public void openUserCenter(int requestedOrientation, String userId) {
        TapTapMomentSdk.Config config = new TapTapMomentSdk.Config();
        config.orientation = requestedOrientation;
        // The bridge name is openUserCenter, but the SDK call used is openUserMoment.
        TapTapMomentSdk.openUserMoment(config,userId);
    }

    @Override
    public void publishVideoMoment(int requestedOrientation, String[] videoPaths, String title, String desc) {
        TapTapMomentSdk.Config config = new TapTapMomentSdk.Config();
        config.orientation = requestedOrientation;
        TapTapMomentSdk.publishVideoMoment(config,videoPaths,title,desc);
    }

    @Override
    public void publishVideoMoment(int requestedOrientation, String[] videoPaths, String[] imagePaths, String title, String desc) {
        TapTapMomentSdk.Config config = new TapTapMomentSdk.Config();
        config.orientation = requestedOrientation;
        TapTapMomentSdk.publishVideoMoment(config,videoPaths,imagePaths,title,desc);
    }

    @Override
    public void closeMoment() {
        TapTapMomentSdk.closeMoment();
    }

    @Override
    public void publishMoment(int requestedOrientation, String[] imagePaths, String content) {
        TapTapMomentSdk.Config config = new TapTapMomentSdk.Config();
        config.orientation = requestedOrientation;
        TapTapMomentSdk.publishMoment(config,imagePaths,content);
    }

    @Override
    public void closeMoment(String title, String content) {
        TapTapMomentSdk.closeMoment(title,content);
    }

    @Override
    public void setRequestOrientation(Activity activity, int requestedOrientation) {
        // Maps SDK orientation constants to Android ones: portrait stays portrait, landscape
        // becomes sensor landscape so either landscape side is allowed, and both default and
        // sensor become full sensor rotation. Any other value leaves the Activity's orientation
        // unchanged.
        if(requestedOrientation == TapTapMomentSdk.ORIENTATION_PORTRAIT){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if(requestedOrientation == TapTapMomentSdk.ORIENTATION_LANDSCAPE){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else if(requestedOrientation == TapTapMomentSdk.ORIENTATION_DEFAULT || requestedOrientation == TapTapMomentSdk.ORIENTATION_SENSOR){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

}
