// Stand-in for the TapTap login SDK (com.taptap.sdk.TapTapLoginCallback): the login callback the forum reaches by
// reflection (ForumConstants.TapTapLoginCallbackPkgName) and implements with a dynamic proxy.
package com.taptap.sdk;

public interface TapTapLoginCallback {

    void onSuccess(AccessToken accessToken);

    void onCancel();

    void onError(Throwable throwable);
}
