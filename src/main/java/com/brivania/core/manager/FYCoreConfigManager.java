/*
 * Holds the game's configuration as a lazily created singleton. The constructor makes a storage
 * helper and calls init(), which fills the public FY_GAME_* fields from one getter each. Each of
 * those getters first reads a value saved in local storage under its own key and, if that is
 * empty, falls back to manifest meta-data through FYMetaDataUtils, turning null into "". Setters
 * write only to storage, so the getters see a new value at once, but the public fields show it
 * only after init() runs again. FYAPP must already hold the Application when getInstance is first
 * called.
 */
package com.brivania.core.manager;

import android.app.Application;

import com.brivania.core.base.FYAPP;
import com.brivania.core.config.FYConst;
import com.brivania.core.utils.FYJSONUtils;
import com.brivania.core.utils.FYMetaDataUtils;
import com.brivania.core.utils.FYStorageUtils;
import com.brivania.core.utils.FYStringUtils;

import org.json.JSONObject;

/**
 * 框架的基础配置
 */
public class FYCoreConfigManager {

    // 存储本地扩展字段JSON串的KEY
    private static final String FY_CONFIG_GAME_EXTRA_JSON = "FY_CONFIG_GAME_EXTRA_JSON";

    /**
     * Storage key for a saved company id, read by getCompanyId and written by setCompanyId.
     */
    private static final String FY_CONFIG_COMPANY_ID = "FY_CONFIG_COMPANY_ID";

    // 存储本地AppId的Key
    private static final String FY_CONFIG_GAME_APPID = "FY_CONFIG_GAME_APPID";
    // 存储本地AppKey的Key
    private static final String FY_CONFIG_GAME_APPKEY = "FY_CONFIG_GAME_APPKEY";
    //存储本地合并上报的模板字段
    private static final String FY_CONFIG_COMBINE_EXTRA_JSON = "FY_CONFIG_COMBINE_EXTRA_JSON";
    // 存储本地游戏屏幕方向的Key
    private static final String FY_CONFIG_GAME_ORIENTATION = "FY_CONFIG_GAME_ORIENTATION";
    // 存储本地游戏调试模式的Key
    private static final String FY_CONFIG_GAME_DEBUG = "FY_CONFIG_GAME_DEBUG";
    // 存储本地游戏渠道Id的Key
    private static final String FY_CONFIG_GAME_CHANNELID = "FY_CONFIG_GAME_CHANNELID";


    // 游戏方FY_GAME_COMPANYID
    public String FY_GAME_COMPANYID = "";
    // 游戏方FY_GAME_APPID
    public String FY_GAME_APPID = "";
    // 游戏方FY_GAME_APPKEY
    public String FY_GAME_APPKEY = "";
    // 游戏方 屏幕方向
    public String FY_GAME_ORIENTATION = "";
    // 游戏方 调试模式
    public String FY_GAME_DEBUG = "";
    // 游戏方 渠道Id
    public String FY_GAME_CHANNELID = "";
    // 游戏方 自定义和渠道相关的字段
    public String FY_GAME_EXTRA_JSON = "";

    /**
     * Created on the first getInstance call, and that creation also runs init().
     */
    private static FYCoreConfigManager instance;

    private String companyId;

    /**
     * Each getter stores the value it read from storage here, even when it then returns the
     * meta-data fallback instead.
     */
    private String gameAppId;
    private String gameAppKey;
    private String combineExtraJson;
    private String gameOrientation;
    private String gameDebug;
    private String gameChannelId;
    private String gameExtraJson;
    private String platformSplashTime;
    private String platformActivity;


    /**
     * Shared by every setter and getter; getDebug uses its own helper instead.
     */
    private FYStorageUtils mStorageUtils;

    private FYCoreConfigManager() {
        // Assigned before init() because each getter that init() calls reads from it.
        mStorageUtils = new FYStorageUtils();
        init();
    }

    public static FYCoreConfigManager getInstance() {
        if (instance == null) {
            instance = new FYCoreConfigManager();
        }
        return instance;
    }

    // 初始化默认配置
    public void init() {

        // The Application is passed to each getter for its meta-data fallback, so FYAPP must be
        // initialised before this singleton is first created.
        Application app = FYAPP.getInstance().getApplication();
        /**
         * 初始化读取游戏方配置
         */
        FY_GAME_COMPANYID = getCompanyId(app);
        FY_GAME_APPID = getGameAppId(app);
        FY_GAME_APPKEY = getGameAppKey(app);
        FY_GAME_ORIENTATION = getGameOrientation(app);
        FY_GAME_DEBUG = getGameDebug(app);
        FY_GAME_CHANNELID = getGameChannelId(app);
        FY_GAME_EXTRA_JSON = getGameExtraJson(app);
    }



    /**
     * 对游戏方扩展字段的读取工作
     * @param keyName key
     */
    public String getGameExtra(String keyName) {
        if (FY_GAME_EXTRA_JSON == null || "".equals(FY_GAME_EXTRA_JSON)) {
            return "";
        }
        // Parses the stored JSON on every call, and a missing key yields ""; for example, with
        // extra JSON {"game_issued":"2"} and keyName "game_issued" this returns "2".
        JSONObject json = FYJSONUtils.jsonToJSONObject(FY_GAME_EXTRA_JSON);
        return json.optString(keyName, "");
    }


    /**
     * 取meta-data配置
     */
    private String getConfig(Application app, String key) {
        // A missing meta-data value comes back as "", so the getters that fall back here never
        // return null from this path.
        String back = FYMetaDataUtils.getMetaData(app, key);
        if (back == null) {
            back = "";
        }
        return back;
    }

    private String getRawConfig(Application app, String key) {
        String back = FYMetaDataUtils.getMetaData(app, key);
        if (back == null) {
            back = "";
        }
        return back;
    }

    private String getDebugConfig(Application app, String key) {
        return getRawConfig(app, key);
    }




    public String getDebug() {
        // Reads the flag that FYServerConfigManager.setDebug writes under FYConst.IS_DEBUG_DEVICE;
        // an empty or unset value reads as "0".
        FYStorageUtils storageUtils = new FYStorageUtils();
        String debug = storageUtils.getString(FYConst.IS_DEBUG_DEVICE);
        if (!FYStringUtils.isEmpty(debug)) return debug;
        return "0";
    }


    public void setGameAppId(String gameAppId) {

        // Only storage changes here; FY_GAME_APPID keeps its old value until init() runs again,
        // because init() is the only code shown that assigns it.
        mStorageUtils.setString(FY_CONFIG_GAME_APPID, FYStringUtils.clearNull(gameAppId));
    }

    public void setGameAppKey(String gameAppKey) {

        mStorageUtils.setString(FY_CONFIG_GAME_APPKEY, FYStringUtils.clearNull(gameAppKey));
    }


    /**
     * 读取配置项
     */
    public String getCompanyId(Application app) {
        // 取本地配置
        companyId = mStorageUtils.getString(FY_CONFIG_COMPANY_ID);
        // A stored value is used only when it is non-empty, so saving an empty value brings back
        // the manifest default.
        if (!FYStringUtils.isEmpty(companyId)) {
            return companyId;
        }

        // 取meta-data配置
        return getRawConfig(app, "FY_GAME_COMPANYID");
    }

    public void setCompanyId(String companyId) {

        mStorageUtils.setString(FY_CONFIG_COMPANY_ID, FYStringUtils.clearNull(companyId));
    }

    public void setGameOrientation(String gameOrientation) {

        mStorageUtils.setString(FY_CONFIG_GAME_ORIENTATION, FYStringUtils.clearNull(gameOrientation));
    }

    public void setGameDebug(String gameDebug) {

        mStorageUtils.setString(FY_CONFIG_GAME_DEBUG, FYStringUtils.clearNull(gameDebug));
    }

    public void setGameChannelId(String gameChannelId) {

        mStorageUtils.setString(FY_CONFIG_GAME_CHANNELID, FYStringUtils.clearNull(gameChannelId));
    }






    public void setGameExtraJson(String gameExtraJson) {

        mStorageUtils.setString(FY_CONFIG_GAME_EXTRA_JSON, FYStringUtils.clearNull(gameExtraJson));
    }

    public String getGameAppId(Application app) {
        // 取本地配置
        gameAppId = mStorageUtils.getString(FY_CONFIG_GAME_APPID);
        if (!FYStringUtils.isEmpty(gameAppId)) {
            return gameAppId;
        }

        // 取meta-data配置
        return getRawConfig(app, "FY_GAME_APPID");
    }

    public String getGameAppKey(Application app) {
        // 取本地配置
        gameAppKey = mStorageUtils.getString(FY_CONFIG_GAME_APPKEY);
        if (!FYStringUtils.isEmpty(gameAppKey)) {
            try {
                if (gameAppKey != null)
                    return gameAppKey;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        // 取meta-data配置
        return getConfig(app, "FY_GAME_APPKEY");
    }


    public String getGameOrientation(Application app) {
        // 取本地配置
        gameOrientation = mStorageUtils.getString(FY_CONFIG_GAME_ORIENTATION);
        if (!FYStringUtils.isEmpty(gameOrientation)) {
            return gameOrientation;
        }

        // 取meta-data配置
        return getRawConfig(app, "FY_GAME_ORIENTATION");
    }

    public String getGameDebug(Application app) {
        // 取本地配置
        gameDebug = mStorageUtils.getString(FY_CONFIG_GAME_DEBUG);
        if (!FYStringUtils.isEmpty(gameDebug)) {
            return gameDebug;
        }

        // 取meta-data配置
        return getDebugConfig(app, "FY_GAME_DEBUG");
    }

    public String getGameChannelId(Application app) {
        // 取本地配置
        gameChannelId = mStorageUtils.getString(FY_CONFIG_GAME_CHANNELID);
        if (!FYStringUtils.isEmpty(gameChannelId)) {
            return gameChannelId;
        }

        // 取meta-data配置
        return getRawConfig(app, "FY_GAME_CHANNELID");
    }

    public String getGameExtraJson(Application app) {
        // 取本地配置
        gameExtraJson = mStorageUtils.getString(FY_CONFIG_GAME_EXTRA_JSON);
        if (!FYStringUtils.isEmpty(gameExtraJson)) {
            return gameExtraJson;
        }

        // 取meta-data配置
        return getRawConfig(app, "FY_GAME_EXTRA_JSON");

    }

    /**
     * Stored like the others, but init() never reads it, so it is available only by calling
     * getCombineExtraJson.
     */
    public void setCombineExtraJson(String combineExtraJson) {
        mStorageUtils.setString(FY_CONFIG_COMBINE_EXTRA_JSON, FYStringUtils.clearNull(combineExtraJson));
    }

    public String getCombineExtraJson(Application app) {
        // 取本地配置
        combineExtraJson = mStorageUtils.getString(FY_CONFIG_COMBINE_EXTRA_JSON);
        if (!FYStringUtils.isEmpty(combineExtraJson)) {
            return combineExtraJson;
        }

        // 取meta-data配置
        return getRawConfig(app, "FY_COMBINE_EXTRA_JSON");

    }

    /**
     * This value and the one below come only from meta-data, with no stored override, and are ""
     * when absent.
     */
    public String getPlatformSplashTime(Application app) {
        return getRawConfig(app, "FY_PLATFORM_SPLASH_TIME");
    }

    public String getPlatformActivity(Application app) {
        return getRawConfig(app, "FY_PLATFORM_ACTIVITY");
    }

}
