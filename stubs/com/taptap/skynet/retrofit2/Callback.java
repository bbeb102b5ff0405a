// Stand-in for retrofit2.Callback as repackaged in com.taptap.skynet: the answer of an enqueued call.
package com.taptap.skynet.retrofit2;

public interface Callback<T> {
    void onResponse(Call<T> call, Response<T> response);

    void onFailure(Call<T> call, Throwable t);
}
