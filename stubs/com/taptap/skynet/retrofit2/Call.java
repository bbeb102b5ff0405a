// Stand-in for retrofit2.Call as repackaged in com.taptap.skynet: a service method's call, run now (execute) or
// on another thread with the answer posted to the main looper (enqueue), as Retrofit does on Android.
package com.taptap.skynet.retrofit2;

import java.io.IOException;

public interface Call<T> {
    Response<T> execute() throws IOException;

    void enqueue(Callback<T> callback);
}
