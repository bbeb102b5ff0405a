/*
 * Wraps a token object of a type this code does not import and reads its kid, access_token and
 * mac_key fields through ReflectUtils. Each value is cast to String.
 */
package com.taptap.forum.proxy;

import com.taptap.forum.utils.ReflectUtils;

public class AccessTokenProxyImpl extends IAccessTokenProxy {

    private ReflectUtils mObjectReflect;

    public AccessTokenProxyImpl(Object object) {
        mObjectReflect = ReflectUtils.reflect(object);
    }

    @Override
    public String getKid() {
        return (String) mObjectReflect.field("kid").get();
    }

    @Override
    public String getAccessToken() {
        return (String) mObjectReflect.field("access_token").get();
    }

    @Override
    public String getMacKey() {
        return (String) mObjectReflect.field("mac_key").get();
    }

}
