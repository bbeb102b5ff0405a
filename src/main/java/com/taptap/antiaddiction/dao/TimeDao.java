/*
 * TimeDao fetches the server clock once, synchronously, through the anti-addiction Retrofit
 * instance from Skynet. Any failure is reduced to -1 for the caller.
 */
package com.taptap.antiaddiction.dao;

import com.google.gson.JsonObject;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.retrofit2.Call;
import com.taptap.skynet.retrofit2.Response;
import com.taptap.skynet.retrofit2.http.GET;

import java.io.IOException;

public class TimeDao {
  interface TimeApi {
    /**
     * The relative path is resolved against the base URL of the Retrofit instance that Skynet
     * supplies.
     */
    @GET("v3/fcm/get_server_time")
    Call<JsonObject> getServerTime();
  }

  /** The server's time in milliseconds, or -1 when it cannot be had. */
  public static long getServerTimeSync() {
    try {
      // execute() blocks the calling thread until the response or an IOException arrives.
      Response<JsonObject> response = Skynet.getInstance().getRetrofit(Skynet.RETROFIT_FOR_ANTII_ADDICTION)
        .create(TimeApi.class).getServerTime().execute();
      if (response.code() == 200 && response.body() != null) {
        return response.body().get("timestamp").getAsLong();
      }
    } catch (IOException e) {
      LogUtil.loge("getServerTimeSync failed: " + e);
    }
    return -1;
  }
}
