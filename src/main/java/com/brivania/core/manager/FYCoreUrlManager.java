/*
 * Chooses the config endpoint from FYCUrlService's environment type. "dev" uses the FY_CORE_URL
 * entry of the dev map, or the built-in dev address if that entry is empty. "sit" uses the fixed
 * SIT address. Any other value, including an unset type, gets a production address picked by the
 * game_issued extra field, along with a fixed log-trace address.
 */
package com.brivania.core.manager;

import com.brivania.core.utils.FYStringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 框架所有域名(框架所有链接地址统一在这里配置)
 */
public class FYCoreUrlManager {

    private static final String FY_CORE_SIT_URL = "https://sit-gate.sdk-config.example/open/getConfig";
    private static final String FY_CORE_DEV_URL = "http://dev-gate.sdk-config.example/open/getConfig";
    private static final String FY_CORE_PRO_URL = "https://gate.sdk-config.example/open/getConfig";
    public static final String FY_CORE_OVERSEA_PRO_URL = "https://sg-gate.sdk-config-global.example/open/getConfig";
    private static final String FY_CORE_LOGTRACE_URL = "https://dlog.sdk-config.example/mt";

    private static FYCoreUrlManager instance;

    private FYCoreUrlManager() {
    }

    public static FYCoreUrlManager getInstance() {
        if (instance == null) {
            instance = new FYCoreUrlManager();
        }
        return instance;
    }

    public String coreUrl() {
        String environmentType = FYCUrlService.getInstance().getEnvironmentType();
        String url;
        if ("dev".equals(environmentType)) {
            Map<String, String> devURLMap = FYCUrlService.getInstance().getDevURLMap();
            // A missing map is treated as empty, so the lookup below falls through to the built-in
            // dev address.
            if (devURLMap == null) {
                devURLMap = new HashMap<>();
            }

            url = devURLMap.get("FY_CORE_URL");
            if (FYStringUtils.isEmpty(url)) {
                url = FY_CORE_DEV_URL;
            }
        } else if ("sit".equals(environmentType)) {
            url = FY_CORE_SIT_URL;
        } else {
            url = getEnviromentProURL();
        }
        return url;
    }

    // 根据 game_issued 选择正式环境地址: "2" 为海外，其余为国内
    private String getEnviromentProURL() {
        // Reads from FY_GAME_EXTRA_JSON as loaded by FYCoreConfigManager.init(), so a later
        // setGameExtraJson has no effect here until init() runs again.
        String gameIssued = FYCoreConfigManager.getInstance().getGameExtra("game_issued");
        if (FYStringUtils.isEmpty(gameIssued)) {
            return FY_CORE_PRO_URL;
        }
        if ("1".equals(gameIssued)) {
            return FY_CORE_PRO_URL;
        }
        if ("2".equals(gameIssued)) {
            return FY_CORE_OVERSEA_PRO_URL;
        }
        return FY_CORE_PRO_URL;
    }

    public String logTraceUrl() {
        // The same address is returned whatever the environment type.
        return FY_CORE_LOGTRACE_URL;
    }
}
