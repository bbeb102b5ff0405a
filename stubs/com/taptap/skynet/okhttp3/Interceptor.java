// Stand-in for okhttp3.Interceptor as repackaged in com.taptap.skynet: one link of the client's call chain.
package com.taptap.skynet.okhttp3;

import java.io.IOException;

public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        Response proceed(Request request) throws IOException;
    }
}
