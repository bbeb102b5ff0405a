package com.taptap.forum.proxy;

import android.content.Intent;

/**
 * The login SDK's callback manager: an activity result it recognises as a login result is handed to the
 * registered login callback.
 */
public interface ICallbackManagerProxy extends IOriginProxy {

    /**
     * True only when the SDK claimed the result as a login result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

}
