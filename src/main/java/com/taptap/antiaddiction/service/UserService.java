/*
 * Holds the signed-in player for the kit and drives its server calls. The constructor binds this
 * instance to UserSafeService, and authenticate stores the user there, so reads from other threads
 * go through that class's lock. checkUserState then runs the entry check on a worker thread,
 * uploading a play log built by getPlayLog, and hands the result back on the main thread.
 * isForeign is written by the authorization callback and read by that worker thread, hence
 * volatile.
 */
package com.taptap.antiaddiction.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.dao.TimeDao;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.retrofit2.Call;
import com.taptap.skynet.retrofit2.Callback;
import com.taptap.skynet.retrofit2.Response;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.GET;
import com.taptap.skynet.retrofit2.http.POST;
import com.taptap.skynet.retrofit2.http.Query;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in player: authorization with the server, the state check at entry, and the play logs.
 */
public class UserService {
  /**
   * Read and written through UserSafeService under its lock; direct access from elsewhere skips
   * that lock.
   */
  public AntiUserInfo currentUser;
  private volatile boolean isForeign = false;
  /**
   * Held weakly, so the service does not keep the Activity alive.
   */
  private final WeakReference<Activity> activityWeakReference;
  /**
   * Carries the worker thread's result over to the main looper.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  interface UserApi {
    @POST("v3/fcm/authorizations")
    Call<JsonObject> authorizations(@Body Map<String, Object> body);

    @GET("v3/fcm/get_config")
    Call<CommonConfig> getConfig(@Query("game") String game);
  }

  public interface AuthenticateCallback {
    void authenticateSuccess();

    void authenticateFail();
  }

  public UserService(WeakReference<Activity> activityWeakReference) {
    this.activityWeakReference = activityWeakReference;
    // A later UserService replaces this one as the instance UserSafeService reads, and the safe
    // accessors no longer touch this instance's currentUser.
    UserSafeService.bind(this);
  }

  private static UserApi api() {
    return Skynet.getInstance().getRetrofit(Skynet.RETROFIT_FOR_ANTII_ADDICTION).create(UserApi.class);
  }

  /**
   * Asks the server for the player's token and account type; on success the player becomes the current user.
   * The answer arrives on the main thread.
   */
  public void authenticate(final String tapTapUserId, final String game, int regionCode, final AuthenticateCallback callback) {
    Map<String, Object> body = new HashMap<>();
    body.put("userId", tapTapUserId);
    body.put("game", game);
    body.put("region", regionCode);
    api().authorizations(body).enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        JsonObject data = response.body();
        // Fails without touching the current user, so a user signed in earlier stays current.
        if (response.code() != 200 || data == null) {
          LogUtil.loge("authenticate failed: " + response.code());
          callback.authenticateFail();
          return;
        }
        AntiUserInfo info = new AntiUserInfo();
        info.userId = tapTapUserId;
        info.game = game;
        // The body must carry accessToken, accountType and foreign; remainTime is not set here but
        // later, through updateUserRemainTime.
        info.accessToken = data.get("accessToken").getAsString();
        info.accountType = data.get("accountType").getAsInt();
        // Kept on the service rather than on the user, and reported as the third value of
        // checkUserState's result.
        isForeign = data.get("foreign").getAsBoolean();
        UserSafeService.setUser(info);
        callback.authenticateSuccess();
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        LogUtil.loge("authenticate failed: " + t);
        callback.authenticateFail();
      }
    });
  }

  /**
   * The entry check, on another thread: fetches the config, then reports the user's play state to the server
   * (with the segments kept while offline). The callback gets (the check went through, the server's answer,
   * the player is abroad) on the main thread.
   */
  public void checkUserState(final AntiAddictionCore.CheckStateCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Values reported when no user is signed in or a request throws: (false, null, the current
        // isForeign).
        boolean ok = false;
        SubmitPlayLogResult result = null;
        AntiUserInfo info = UserSafeService.cloneUser();
        if (info != null) {
          try {
            AntiAddictionSettings settings = AntiAddictionSettings.getInstance();
            // A synchronous call, which is possible because this runs off the main thread; a
            // failed fetch is ignored and the config stored earlier is used.
            Response<CommonConfig> config = api().getConfig(info.game).execute();
            if (config.code() == 200 && config.body() != null) {
              settings.saveCommonConfig(config.body());
            }
            // -1 means the server time could not be fetched, and the device clock is used instead.
            long serverTime = TimeDao.getServerTimeSync();
            if (serverTime == -1) {
              serverTime = System.currentTimeMillis();
            }
            // All four bounds are the same instant, so the appended segment has zero length, e.g.
            // serverTime 1000123 gives 1000 for each; only the kept offline segments carry play
            // time.
            long now = serverTime / 1000;
            Response<SubmitPlayLogResult> response = PlayLogService.uploadPlayLogSync(getPlayLog(now, now, now, now, serverTime), true);
            result = response.body();
            // Passes only with a 200, a parsed body and some config, whether saved now or earlier;
            // otherwise the kept segments stay for a later upload.
            ok = response.code() == 200 && result != null && settings.getCommonConfig() != null;
            if (ok) {
              // Segments are cleared only after the server has accepted them, so a failed upload
              // loses none.
              settings.clearCountTime(info.userId);
            }
          } catch (IOException e) {
            // uploadPlayLogSync catches its own IOException and answers with a 503, so that error
            // does not land here.
            LogUtil.loge("checkUserState failed: " + e);
          }
        }
        final ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> state = ThreeTuple.create(ok, result, isForeign);
        // The callback runs on the main thread on failure as well as on success.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.onCheckFinished(state);
          }
        });
      }
    }, "AntiAddictionCheck").start();
  }

  public void updateUserRemainTime(int remainTime) {
    UserSafeService.resetRemainTime(remainTime);
  }

  public void logoutUser() {
    // Clears the user under UserSafeService's lock; isForeign keeps its last value.
    UserSafeService.setUser(null);
  }

  /**
   * The play log for set_play_log: the segments kept while offline and the given one, each [start, end] in
   * seconds, as counted on the device and on the server's clock.
   */
  public Map<String, Object> getPlayLog(long start, long end, long startTurnOffline, long endTurnOffline, long recentServerTimeMillis) {
    // Works on a copy, so the kept segments are read for whoever is current at this moment.
    AntiUserInfo info = UserSafeService.cloneUser();
    List<long[]> localTimes = new ArrayList<>();
    List<long[]> serverTimes = new ArrayList<>();
    if (info != null) {
      // Each kept segment {start, end, serverStart, serverEnd} is split into two pairs, e.g. {100,
      // 160, 105, 165} gives [100, 160] in localTimes and [105, 165] in serverTimes.
      for (long[] segment : AntiAddictionSettings.getInstance().getCountTime(info.userId)) {
        localTimes.add(new long[]{segment[0], segment[1]});
        serverTimes.add(new long[]{segment[2], segment[3]});
      }
    }
    // The given segment goes last, after the kept ones, even when no user is signed in.
    localTimes.add(new long[]{start, end});
    serverTimes.add(new long[]{startTurnOffline, endTurnOffline});
    Map<String, Object> playLog = new HashMap<>();
    // With no user signed in, game is an empty string and only the given segment is sent.
    playLog.put("game", info == null ? "" : info.game);
    playLog.put("localTimes", localTimes);
    playLog.put("serverTimes", serverTimes);
    // Converts milliseconds to seconds, e.g. 1000123 becomes 1000.
    playLog.put("serverTime", recentServerTimeMillis / 1000);
    return playLog;
  }
}
