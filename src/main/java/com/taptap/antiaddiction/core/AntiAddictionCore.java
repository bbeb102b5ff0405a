/*
 * Static entry point that wires together the user, play-time and payment services and reports
 * every outcome as an integer code through one callback. init must run first: it builds the
 * services, stores the callback and registers two Retrofit instances with Skynet, whose HTTP
 * clients add a bearer token taken from the current user. authenticate then logs the user in
 * through UserService, and on success checkState turns the server's play-log result into a UI tip
 * and a result code. onResume, onStop and logout start and stop time counting and the WebSocket,
 * while checkPayLimit and paySuccess hand payments to PayLimitService. All state lives in static
 * fields, and every result goes through notifyAntiAddictionMessage so the callback runs on the
 * main thread.
 */
package com.taptap.antiaddiction.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.taptap.antiaddiction.OnResultListener;
import com.taptap.antiaddiction.dao.RegionDao;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.entity.Tuple;
import com.taptap.antiaddiction.mock.MockDataInterceptor;
import com.taptap.antiaddiction.net.converter.GsonConverterFactory;
import com.taptap.antiaddiction.service.PayLimitService;
import com.taptap.antiaddiction.service.UserService;
import com.taptap.antiaddiction.service.counttime.CountTimeService;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.StrictTypeEnum;
import com.taptap.antiaddiction.utils.FileUtils;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.antiaddiction.utils.Utils;
import com.taptap.antiaddiction.ws.IReceiveMessage;
import com.taptap.antiaddiction.ws.WebSocketManager;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.logging.HttpLoggingInterceptor;
import com.taptap.skynet.okhttp3.Interceptor;
import com.taptap.skynet.okhttp3.OkHttpClient;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.Response;
import com.taptap.skynet.retrofit2.Retrofit;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class AntiAddictionCore {
  /**
   * Weak, so the host activity can still be collected; code that needs it checks get() for null in
   * some places but not all.
   */
  public static WeakReference<Activity> activityWeakReference;
  private static String gameClientId;
  private static String gameName;
  /**
   * Set only at the end of init, so other entry points see the SDK as not initialised until both
   * Retrofit instances are registered.
   */
  private static volatile boolean sdkInited = false;

  private static UserService userService;
  private static CountTimeService countTimeService;
  private static PayLimitService payLimitService;
  private static final String ACCESSTOKEN_TYPE_BEARER = "Bearer";
  private static final String USER_ACTION = "com.play.taptap.AntiAddiction.Action";
  /**
   * Receives every code that mainHandler forwards; it is assigned only in init.
   */
  private static AntiAddictionKit.AntiAddictionCallback antiAddictionCallback;

  /**
   * onResume does nothing until this is true; this class never sets it.
   */
  public static boolean isGameStarted = false;

  /**
   * Copied from the third element of each check result; while it is true, onResume and onStop
   * return early, and the payment calls answer at once without a network call.
   */
  private static boolean isForeign = false;

  private static final String XD_SDK_BASE_URL = "https://api.xd.com";

  /**
   * Bound to the main looper, so the callback runs on the UI thread whichever thread posted the
   * code. Only the listed codes are forwarded and any other code is dropped; msg.obj is ignored,
   * so the callback always gets "".
   */
  private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 500:
        case 1020:
        case 1025:
        case 1030:
        case 1050:
        case 3000:
        case 3500:
          antiAddictionCallback.onAntiAddictionResult(msg.what, "");
          break;
        case 1040:
          // Forwarded like the other codes; the only difference is an extra log line when
          // useAutoCall is set.
          if (AntiAddictionKit.useAutoCall) {
            LogUtil.logd("AntiAddictionCore","CALLBACK_CODE_CHECK_SUCCESS");
          }
          antiAddictionCallback.onAntiAddictionResult(msg.what, "");
          break;

        default:
          break;
      }
    }

  };

  /**
   * Posts rather than calls, so delivery happens later on the main thread, and codes posted one
   * after another arrive in that same order.
   */
  public static void notifyAntiAddictionMessage(int what, String obj) {
    Message msg = mainHandler.obtainMessage();
    msg.what = what;
    msg.obj = obj;
    mainHandler.sendMessage(msg);
  }

  /**
   * Needs init first, since userService is null until then; the result is null until
   * authentication has set a user.
   */
  public static AntiUserInfo getCurrentUser() {
    return userService.currentUser;
  }

  /**
   * Stores the game name and client id for the WebSocket that onResume opens later. Any earlier
   * counting session is unbound and logged out before the new user is authenticated, and the
   * region code stays 0 when no live activity is available.
   */
  public static void authenticate(String tapTapUserId, String game, String clientId) {
    gameClientId = clientId;
    gameName = game;
    LogUtil.logd("authenticate:game:" + game + ",clientId:" + clientId);
    if (countTimeService != null){
      countTimeService.unbind(false);
      countTimeService.logout();
    }

    int regionCode = 0;
    if (activityWeakReference != null && activityWeakReference.get()!=null){
      regionCode = RegionDao.getOperatorInfo(activityWeakReference.get());
    }

    // On success the flow continues into checkState; on failure only code 500 is posted.
    userService.authenticate(tapTapUserId,game, regionCode,new UserService.AuthenticateCallback() {
      @Override
      public void authenticateSuccess() {
        checkState();
      }

      @Override
      public void authenticateFail() {
        AntiAddictionCore.notifyAntiAddictionMessage(500, "");
      }
    });
  }

  /**
   * A second call only logs and returns, so a different base URL or callback passed later is
   * ignored. The settings are initialised before the services are created, and the callback is
   * stored before any network client exists.
   */
  public static void init(Activity activity, String base_url, AntiAddictionKit.AntiAddictionCallback callback) {
    if (sdkInited){
      LogUtil.loge("-------sdk has init------");
      return;
    }

    activityWeakReference = new WeakReference<>(activity);
    AntiAddictionSettings.init(activity.getApplicationContext());
    userService = new UserService(activityWeakReference);
    countTimeService = new CountTimeService(activityWeakReference, userService);
    payLimitService = new PayLimitService();
    antiAddictionCallback = callback;

    initSkynet(base_url);
    sdkInited = true;
  }

  /**
   * Picks an asset JSON file by the first URL substring that matches, checked in the order shown;
   * an unmatched URL gives an empty string. The activity must still be alive for the asset read.
   */
  private static String getMockResponse(Interceptor.Chain chain) {
    String url = chain.request().url().url().toString();
    LogUtil.logd("AntiAddictionCore", "getMockResponse " + url);

    if (url.contains("/v3/fcm/authorizations")) {
      return FileUtils.getJsonFromAssetsFile(activityWeakReference.get(),"authorition.json");
    } else if (url.contains("/v3/fcm/get_config")) {
      return FileUtils.getJsonFromAssetsFile(activityWeakReference.get(),"get_config.json");
    } else if (url.contains("/v3/fcm/set_play_log")) {
      return FileUtils.getJsonFromAssetsFile(activityWeakReference.get(),"set_play_log.json");
    } else if (url.contains("/v3/fcm/get_server_time")) {
      return FileUtils.getJsonFromAssetsFile(activityWeakReference.get(),"get_server_time.json");
    }

    return "";
  }

  /**
   * OkHttp runs interceptors in the order they were added: logging (debug builds only), then the
   * auth header, then the mock responder. The mock responder therefore sees the request with its
   * Authorization header already set.
   */
  private static void initSkynet(String base_url) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    logging.setLevel(HttpLoggingInterceptor.Level.BODY);
    if (AntiAddictionKit.isDebug()){
      builder.addInterceptor(logging);
    }

    builder.addInterceptor(new Interceptor() {
      @Override
      public Response intercept(Chain chain) throws IOException {
        // currentUser is read on each request, so a token obtained after init applies to later
        // calls without rebuilding the client. header() replaces any Authorization value already
        // on the request.
        if (userService.currentUser != null && !TextUtils.isEmpty(userService.currentUser.accessToken)){
          Request request = chain.request();
          Request authorised = request
            .newBuilder()
            .header("Authorization",  ACCESSTOKEN_TYPE_BEARER+" "+userService.currentUser.accessToken)
            .build();
          return chain.proceed(authorised);
        }else {
          return chain.proceed(chain.request());
        }
      }
    });

    if (AntiAddictionSettings.getInstance().mockData) {
      builder.addInterceptor(new MockDataInterceptor(new MockDataInterceptor.MockResponseGenerator() {
        @Override
        public String getLocalResponse(Interceptor.Chain chain) {
          return getMockResponse(chain);
        }
      }));
    }

    OkHttpClient client = builder.build();

    Retrofit retrofit = new Retrofit.Builder()
      .baseUrl(base_url)
      .client(client)
      .addConverterFactory(GsonConverterFactory.create())
      .build();

    // builder.build() creates a second client with the same interceptors, so requests to this
    // fixed base URL also carry the user's bearer token.
    Retrofit xdRetrofit = new Retrofit.Builder()
      .baseUrl(XD_SDK_BASE_URL).addConverterFactory(GsonConverterFactory.create()).client(builder.build()).build();

    Skynet.getInstance().registerRetrofit(Skynet.RETROFIT_FOR_ANTII_ADDICTION, retrofit);
    Skynet.getInstance().registerRetrofit(Skynet.RETROFIT_FOR_XDSDK, xdRetrofit);
  }

  /**
   * Logs an error but leaves the response to the caller; the method only reports the flag.
   */
  private static boolean checkInited() {
    if (!sdkInited) {
      LogUtil.loge("sdk not init");
    }
    return sdkInited;
  }

  /**
   * The null-user check comes before the init check, so a missing user posts 500 even when the SDK
   * is not initialised.
   */
  static void checkState() {
    if (userService.currentUser == null) {
      LogUtil.logd("AntiAddictionCore","checked: exception");
      notifyAntiAddictionMessage(500, "");
      return;
    }
    LogUtil.logd("","checkState begin");
    if (!checkInited()) {
      return;
    }

    CheckStateCallback callback = new CheckStateCallback() {
      @Override
      public void onCheckFinished(ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> result) {
        // Stored before the user check, so later lifecycle and payment calls see the foreign flag
        // even when this path then ends with 500.
        AntiAddictionCore.isForeign = result.thirdParam;
        LogUtil.logd("AntiAddictionCore","checked:" + result.firstParam + ", second:" + result.secondParam
          + ", third:" + result.thirdParam);
        AntiUserInfo info = AntiAddictionCore.userService.currentUser;
        if (info == null) {
          LogUtil.logd("AntiAddictionCore","checked: exception");
          AntiAddictionCore.notifyAntiAddictionMessage(500, "");
          return;
        }

        // Foreign users get 1040 and then 500, in that order, and no tip is shown.
        if (isForeign) {
          AntiAddictionCore.notifyAntiAddictionMessage(1040, "");
          AntiAddictionKit.antiAddictionPlatformInter.dismissProgress();
          AntiAddictionCore.notifyAntiAddictionMessage(500, "");
          return;
        }

        AntiAddictionKit.antiAddictionPlatformInter.dismissProgress();
        // When the check fails, only 500 is posted. When it succeeds, the remaining time is saved
        // first, then accountType 5 or 0 takes the processOnUnRealResult path and every other type
        // takes processOnCheckResult.
        if (result.firstParam) {
          SubmitPlayLogResult ret = result.secondParam;
          AntiAddictionCore.userService.updateUserRemainTime(ret.remainTime);

          if (info.accountType == 5 || info.accountType == 0) {
            processOnUnRealResult(ret, info);
          } else {
            processOnCheckResult(ret, info);
          }
        } else {
          AntiAddictionCore.notifyAntiAddictionMessage(500, "");
        }
      }
    };

    userService.checkUserState(callback);
  }

  /**
   * If remainTime is 0, the code shows a limit tip with showFlag 1, uses feedback key 10 when
   * restrictType is 1 and that key exists (otherwise key 9), and posts 1030. Otherwise it shows a
   * no-limit tip with showFlag 0, uses key 7 when costTime is 0 (otherwise key 8), and posts 1040.
   */
  private static void processOnUnRealResult(SubmitPlayLogResult ret, AntiUserInfo info) {
    AntiAddictionSettings settings = AntiAddictionSettings.getInstance();
    AccountLimitTipEnum accountLimitTipEnum;
    Tuple<String, String> tuple;
    int showFlag = 1;
    if (ret.remainTime == 0) {
      accountLimitTipEnum = AccountLimitTipEnum.STATE_ENTER_LIMIT;
      if (ret.restrictType == 1) {
        tuple = settings.getAntiAddictionFeedBack(info.accountType, 10);
        if (tuple == null) {
          tuple = settings.getAntiAddictionFeedBack(info.accountType, 9);
        }
      } else {
        tuple = settings.getAntiAddictionFeedBack(info.accountType, 9);
      }
      notifyAntiAddictionMessage(1030, "");
    } else {
      showFlag = 0;
      accountLimitTipEnum = AccountLimitTipEnum.STATE_ENTER_NO_LIMIT;
      if (ret.costTime == 0) {
        tuple = settings.getAntiAddictionFeedBack(info.accountType, 7);
        notifyAntiAddictionMessage(1040, "");
      } else {
        tuple = settings.getAntiAddictionFeedBack(info.accountType, 8);
        notifyAntiAddictionMessage(1040, "");
      }
    }

    // Fills the ${remaining} placeholder with remainTime in minutes rounded up, so 90 seconds
    // shows as 2.
    String content = tuple.secondParam.replace("${remaining}", String.valueOf(getMinute(ret.remainTime)));
    AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(accountLimitTipEnum, tuple.firstParam, content, showFlag, new OnResultListener() {
      @Override
      public void onResult(int state, String param) {
      }
    });
  }

  /**
   * Integer division rounded up for positive input: 61 gives 1 plus 1 for the remainder, so 2; 120
   * gives exactly 2; 0 gives 0. For -61, -61/60 is -1 and the remainder is non-zero, so the result
   * is 0.
   */
  private static int getMinute(int second){
    int minute = second / 60;
    if (second % 60 != 0){
      minute = minute + 1;
    }
    return minute;
  }

  /**
   * A positive restrictType with checkUser set shows a dismissible tip: it is strict when
   * remainTime is 0 or less, posting 1050 for type 1 and 1030 for other types, and it posts 1040
   * otherwise. A positive restrictType without checkUser shows a blocking tip instead. A
   * restrictType of 0 or less posts codes only when checkUser is set and time remains.
   */
  private static void processOnCheckResult(SubmitPlayLogResult submitPlayLogResult, AntiUserInfo info) {
    if (submitPlayLogResult.restrictType > 0) {
      if (submitPlayLogResult.checkUser) {
        AccountLimitTipEnum accountLimitTipEnum;
        if (submitPlayLogResult.restrictType == 1) {
          if (submitPlayLogResult.remainTime <= 0) {
            accountLimitTipEnum = AccountLimitTipEnum.STATE_CHILD_ENTER_STRICT;
            notifyAntiAddictionMessage(1050, "");
          } else {
            accountLimitTipEnum = AccountLimitTipEnum.STATE_CHILD_ENTER_NO_LIMIT;
            notifyAntiAddictionMessage(1040, "");
          }
        } else {
          if (submitPlayLogResult.remainTime <= 0) {
            accountLimitTipEnum = AccountLimitTipEnum.STATE_CHILD_ENTER_STRICT;
            notifyAntiAddictionMessage(1030, "");
          } else {
            accountLimitTipEnum = AccountLimitTipEnum.STATE_CHILD_ENTER_NO_LIMIT;
            notifyAntiAddictionMessage(1040, "");
          }
        }

        // costTime is in seconds; getMinute turns it into whole minutes, for example 5400 gives 90.
        String content = submitPlayLogResult.description.replace("${remaining}", String.valueOf(getMinute(submitPlayLogResult.costTime)));

        // restrictType is passed where processOnUnRealResult passes its showFlag.
        AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(accountLimitTipEnum, submitPlayLogResult.title, content, submitPlayLogResult.restrictType, new OnResultListener() {
          @Override
          public void onResult(int state, String param) {
          }
        });
      } else {
        StrictTypeEnum strictTypeEnum ;
        // Type 2 maps to the time-limit tip with code 1030; any other positive type maps to the
        // night tip with code 1050.
        if (submitPlayLogResult.restrictType == 2) {
          strictTypeEnum = StrictTypeEnum.STRICT_TYPE_TIME_LIMIT;
          notifyAntiAddictionMessage(1030, "");
        } else {
          strictTypeEnum = StrictTypeEnum.STRICT_TYPE_NIGHT_STRICT;
          notifyAntiAddictionMessage(1050, "");
        }
        AntiAddictionKit.antiAddictionPlatformInter.showAccountTip(AccountLimitTipEnum.SHOW_STATE_ANTI, strictTypeEnum, submitPlayLogResult.title, submitPlayLogResult.description, new OnResultListener() {
          @Override
          public void onResult(int state, String param) {
            // Any response to this tip ends the whole process, whatever state is passed back.
            System.exit(0);
          }
        });
      }
    } else {
      // If this condition fails, nothing at all is posted for this result.
      if (submitPlayLogResult.checkUser && submitPlayLogResult.remainTime > 0){
        AntiAddictionCore.notifyAntiAddictionMessage(1040, "");
        AntiAddictionCore.notifyAntiAddictionMessage(500, "");
      }
    }
  }

  /**
   * Returns true when at least one installed activity resolves USER_ACTION with the default
   * category; it calls get() on the activity without checking for null.
   */
  private static boolean checkVersion() {
    LogUtil.logd("checkVersion invoke");
    PackageManager pm = activityWeakReference.get().getPackageManager();
    Intent intent = new Intent(USER_ACTION);
    List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  /**
   * The guards run in order: game started, SDK initialised, not foreign, user present. Time
   * counting starts when useAutoCall is set or accountType is not 4. A missing activity is only
   * logged and does not stop the counting call. The WebSocket is opened whenever all the guards
   * pass.
   */
  static void onResume() {
    if (!isGameStarted) return;
    if (!checkInited()) return;
    LogUtil.logd("AntiAddictionCore","onResume");
    if (isForeign) {
      return;
    }
    if (userService.currentUser == null) {
      return;
    }
    LogUtil.logd("AntiAddictionCore","useAutoCall:" + AntiAddictionKit.useAutoCall + " accountType:" + userService.currentUser.accountType);
    if (AntiAddictionKit.useAutoCall ||
      userService.currentUser.accountType != 4) {
      if (activityWeakReference.get() == null) {
        LogUtil.loge("onResume check activity is null ,please init first");
      }
      countTimeService.gameStarted();
    }

    // Uses the token from the current user and the game name and client id stored by authenticate.
    // Connection changes are passed to the platform as true or false; incoming messages are only
    // logged.
    WebSocketManager.getInstance().init(userService.currentUser.accessToken,gameClientId,gameName, new IReceiveMessage() {
      @Override
      public void onConnectSuccess() {
        LogUtil.logd("IReceiveMessage onConnectSuccess");
        AntiAddictionKit.antiAddictionPlatformInter.webSocketStatusChanged(true);
      }

      @Override
      public void onConnectFailed() {
        LogUtil.logd("IReceiveMessage onConnectFailed");
        AntiAddictionKit.antiAddictionPlatformInter.webSocketStatusChanged(false);
      }

      @Override
      public void onClose() {
        LogUtil.logd("IReceiveMessage onClose");
        AntiAddictionKit.antiAddictionPlatformInter.webSocketStatusChanged(false);
      }

      @Override
      public void onMessage(String message) {
        LogUtil.logd("IReceiveMessage onMessage:" + message);
      }
    });
  }

  /**
   * Unlike onResume, this does not check isGameStarted, so it stops counting, hides the count-time
   * popup and closes the socket even if nothing was started.
   */
  public static void onStop() {
    if (!checkInited()) return;
    LogUtil.logd("AntiAddictionCore","onStop");
    if (isForeign) {
      return;
    }
    countTimeService.gameStoped();
    AntiAddictionKit.antiAddictionPlatformInter.dismissCountTimePop(false);
    WebSocketManager.getInstance().close();
  }

  /**
   * Returns "" when either the user or the user's game counts as null to Utils.checkIsNull.
   */
  private static String getGame(){
    if (!Utils.checkIsNull(userService.currentUser) && !Utils.checkIsNull(userService.currentUser.game)){
      return userService.currentUser.game;
    }else{
      return "";
    }

  }

  /**
   * Answers with 1020 at once for foreign users, when there is no current user, or when
   * accountType is 4; every other case is decided by PayLimitService.
   */
  static void checkPayLimit(int payId) {
    if (isForeign) {
      notifyAntiAddictionMessage(1020, "");
      return;
    }
    AntiUserInfo info = userService.currentUser;
    if (info == null) {
      notifyAntiAddictionMessage(1020, "");
      return;
    }

    if (info.accountType == 4) {
      notifyAntiAddictionMessage(1020, "");
      return;
    }

    payLimitService.checkPayLimit(payId,getGame());
  }

  /**
   * Answers with 3000 at once for foreign users or when there is no current user; otherwise
   * PayLimitService submits the result.
   */
  static void paySuccess(int payResult) {
    if (isForeign) {
      notifyAntiAddictionMessage(3000, "");
      return;
    }

    if (AntiAddictionCore.userService.currentUser == null) {
      notifyAntiAddictionMessage(3000, "");
      return;
    }
    payLimitService.submitPayResult(payResult,getGame());
  }

  /**
   * Does not check sdkInited, so it needs init to have created countTimeService.
   */
  static void logout() {
    countTimeService.logout();
    WebSocketManager.getInstance().close();
  }

  static String getSdkVersion() {
    return "1.1.2";
  }

  /**
   * As checkState reads it, the first element is the success flag, the second the play-log result
   * and the third the foreign flag.
   */
  public interface CheckStateCallback {
    void onCheckFinished(ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> ret);
  }
}
