package com.taptap.forum.proxy;

import com.taptap.forum.utils.ReflectUtils;

/**
 * Reads token parts from an untyped object by field name. Each value is cast to String, so a value
 * of another type throws.
 */
public class AccessTokenProxyImpl extends IAccessTokenProxy {

    private ReflectUtils mObjectReflect;

    public AccessTokenProxyImpl(Object object) {
        mObjectReflect = ReflectUtils.reflect(object);
    }

    @Override
    public String getKid() {
        String kid = (String) mObjectReflect.field("kid").get();
        return kid;
    }

    @Override
    public String getAccessToken() {
        String accessToken = (String) mObjectReflect.field("access_token").get();
        return  accessToken;
    }

    @Override
    public String getMacKey() {
        String macKey = (String) mObjectReflect.field("mac_key").get();
        return macKey;
    }

}
