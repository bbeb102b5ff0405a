/*
 * Creates an instance of the class named by CallbackManagerImplPkgName through ReflectUtils and
 * forwards activity results to it. LoginManagerProxyImpl.registerCallback retrieves the raw
 * instance through getOriginObject and passes it to the login manager.
 */
package com.taptap.forum.proxy;

import android.content.Intent;

import com.taptap.forum.utils.ForumConstants;
import com.taptap.forum.utils.ReflectUtils;

public class CallbackManagerProxyImpl implements ICallbackManagerProxy {

    private ReflectUtils mCallbackReflect;

    public CallbackManagerProxyImpl() {
        mCallbackReflect = ReflectUtils.reflect(ForumConstants.CallbackManagerImplPkgName).newInstance();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The reflected result is cast to boolean and unboxed.
        return (boolean) mCallbackReflect.method("onActivityResult", requestCode,
                resultCode, data).get();
    }

    @Override
    public Object getOriginObject() {
        return mCallbackReflect.get();
    }

}
