package com.tds.wrapper;

import android.app.Activity;

import com.tds.common.annotation.Keep;
import com.tds.common.bridge.IBridgeService;
import com.tds.common.bridge.annotation.BridgeMethod;
import com.tds.common.bridge.annotation.BridgeParam;
import com.tds.common.bridge.annotation.BridgeService;

/**
 * 对外暴露的 Wrapper SDK 接口列表
 */
@BridgeService("TDSCoreService")
@Keep
public interface TDSCoreService extends IBridgeService {

    /**
     * 初始化 TDS
     */
    @BridgeMethod("init")
    void init(Activity activity, @BridgeParam("clientID") String clientID);

    /**
     * 初始化 TDS
     */
    @BridgeMethod("initWithRegion")
    void init(Activity activity, @BridgeParam("clientID") String clientID, @BridgeParam("regionType") boolean isCN);

    /**
     * 启用 TapDB
     */
    @BridgeMethod("enableTapDB")
    void enableTapDB(Activity activity, @BridgeParam("gameVersion") String gameVersion, @BridgeParam("gameChannel") String gameChannel);

    /**
     * 启用 Moment
     */
    @BridgeMethod("enableMoment")
    void enableMoment(Activity activity);

}
