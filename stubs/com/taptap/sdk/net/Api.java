// Stand-in for the TapTap login SDK (com.taptap.sdk.net.Api): the callback its requests answer through.
package com.taptap.sdk.net;

public class Api {

    public interface ApiCallback<T> {
        void onSuccess(T result);

        void onError(Throwable throwable);
    }
}
