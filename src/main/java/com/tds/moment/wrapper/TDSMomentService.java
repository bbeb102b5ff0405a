/*
 * Declares the moment operations a bridge can call, with one Java method for each string name
 * given in @BridgeMethod and a key given in @BridgeParam for each bridged argument. Overloads such
 * as the two initSdk and the two publishVideoMoment methods share a Java name but carry distinct
 * bridge names, so a caller picks one by its string name. TDSMomentServiceImpl supplies the
 * behaviour.
 */
package com.tds.moment.wrapper;

import android.app.Activity;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.IBridgeService;
import com.tds.common.bridge.annotation.BridgeMethod;
import com.tds.common.bridge.annotation.BridgeParam;
import com.tds.common.bridge.annotation.BridgeService;

/**
 * 动态 sdk 方法声明接口
 */
@BridgeService("TDSMomentService")
public interface TDSMomentService extends IBridgeService {
    /**
     * The implementation registers a listener that passes every code and message back to this
     * callback as a JSON string.
     */
    @BridgeMethod("setMomentCallback")
    void setMomentCallback(BridgeCallback bridgeCallback);

    @BridgeMethod("initSDK")
    void initSdk(@BridgeParam("clientId") String appId, Activity activity);

    @BridgeMethod("initSDKWithRegion")
    void initSdk(@BridgeParam("clientId") String appId, Activity activity, @BridgeParam("regionType") boolean regionType);

    @BridgeMethod("getNoticeData")
    void getNoticeData();

    /**
     * The key "config" carries only an int orientation; the implementation wraps it in a new
     * Config object before each SDK call.
     */
    @BridgeMethod("openTapMoment")
    void openTapMoment(@BridgeParam("config") int requestedOrientation);

    @BridgeMethod("openSceneEntryMoment")
    void openSceneEntryMoment(@BridgeParam("config") int requestedOrientation, @BridgeParam("sceneId") String sceneId);


    @BridgeMethod("openUserCenter")
    void openUserCenter(@BridgeParam("config") int requestedOrientation, @BridgeParam("userId") String userId);

    @BridgeMethod("publishVideoMoment")
    void publishVideoMoment(@BridgeParam("config") int requestedOrientation, @BridgeParam(value = "videoPaths",arrayClz = String.class) String[] videoPaths,@BridgeParam("title") String title ,@BridgeParam("desc") String desc);

    @BridgeMethod("publishVideoImageMoment")
    void publishVideoMoment(@BridgeParam("config") int requestedOrientation, @BridgeParam(value = "videoPaths",arrayClz = String.class) String[] videoPaths,@BridgeParam(value = "imagePaths",arrayClz = String.class) String[] imagePaths,@BridgeParam("title") String title ,@BridgeParam("desc") String desc);

    @BridgeMethod("closeMoment")
    void closeMoment();

    @BridgeMethod("closeMomentWithArgs")
    void closeMoment(@BridgeParam("title")String title,@BridgeParam("content") String content);

    @BridgeMethod("publishMoment")
    void publishMoment(@BridgeParam("config") int requestedOrientation, @BridgeParam(value = "imagePaths",arrayClz = String.class) String[] imagePaths, @BridgeParam("content") String content);

    @BridgeMethod("setRequestOrientation")
    void setRequestOrientation(Activity activity, @BridgeParam("orientation") int requestedOrientation);
}
