package com.taptap.antiaddiction.service;

import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.ResponseBody;
import com.taptap.skynet.retrofit2.Call;
import com.taptap.skynet.retrofit2.Response;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.POST;
import com.taptap.skynet.retrofit2.http.Query;

import java.io.IOException;
import java.util.Map;

/**
 * Uploads play logs to the server.
 */
public class PlayLogService {
  interface PlayLogApi {
    /**
     * checkUser goes as a query parameter, the log as the JSON body.
     */
    @POST("v3/fcm/set_play_log")
    Call<SubmitPlayLogResult> setPlayLog(@Body Map<String, Object> playLog, @Query("checkUser") boolean checkUser);
  }

  /**
   * Uploads a play log (see UserService.getPlayLog) at once; checkUser marks the check at entry. Never null: when
   * the server cannot be reached the answer is a 503 without a body.
   */
  public static Response<SubmitPlayLogResult> uploadPlayLogSync(Map<String, Object> playLog, boolean checkUser) {
    // execute() blocks, so this must run off the main thread.
    try {
      return Skynet.getInstance().getRetrofit(Skynet.RETROFIT_FOR_ANTII_ADDICTION).create(PlayLogApi.class)
        .setPlayLog(playLog, checkUser).execute();
    } catch (IOException e) {
      LogUtil.loge("uploadPlayLogSync failed: " + e);
      // A network failure becomes a 503 error response, so callers test code() and body() rather
      // than catch; the body holds the exception text.
      return Response.error(503, ResponseBody.create(MediaType.parse("text/plain"), e.toString()));
    }
  }
}
