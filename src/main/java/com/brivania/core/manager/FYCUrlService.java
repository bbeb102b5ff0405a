/*
 * Lazily created singleton holding two values set from outside: the environment type and a map of
 * development URLs, which FYCoreUrlManager reads when it picks an endpoint.
 */
package com.brivania.core.manager;

import com.brivania.core.utils.FYStringUtils;

import java.util.Map;

/**
 * base url 获取
 */
public class FYCUrlService {
    private static FYCUrlService instance;
    //环境类型
    private String mEnvironmentType;


    /**
     * Kept as passed in; FYCoreUrlManager looks up its FY_CORE_URL entry only when the environment
     * type is "dev".
     */
    private Map<String, String> devURLMap;



    public Map<String, String> getDevURLMap() {
        return devURLMap;
    }

    public void setDevURLMap(Map<String, String> devURLMap) {
        this.devURLMap = devURLMap;
    }

    private FYCUrlService() {
    }

    public static FYCUrlService getInstance() {
        if (instance == null) {
            instance = new FYCUrlService();
        }
        return instance;
    }


    public String getEnvironmentType() {

        // An unset type is passed through FYStringUtils.clearNull before it is returned, so
        // callers comparing with "dev" or "sit" receive that cleaned value.
        return FYStringUtils.clearNull(mEnvironmentType);
    }


    public void setEnvironmentType(String environment){
        this.mEnvironmentType = environment;
    }


}
