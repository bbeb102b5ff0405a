/*
 * Wraps two POST calls on the kit's Retrofit instance: a check before a purchase and a report
 * after it. Both run asynchronously and answer only through
 * AntiAddictionCore.notifyAntiAddictionMessage codes, so callers get no return value. In the
 * check, any failure to reach or read the server counts as a refusal.
 */
package com.taptap.antiaddiction.service;

import com.google.gson.JsonObject;
import com.taptap.antiaddiction.OnResultListener;
import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.retrofit2.Call;
import com.taptap.skynet.retrofit2.Callback;
import com.taptap.skynet.retrofit2.Response;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.POST;

import java.util.HashMap;
import java.util.Map;

/**
 * Pay limits of minors and players not verified: asks the server before a pay (1020 allowed, 1025 refused with
 * the pay-limit tip) and reports a pay made (3000 recorded, 3500 not).
 */
public class PayLimitService {
  interface PayApi {
    @POST("v3/fcm/check_pay")
    Call<JsonObject> checkPay(@Body Map<String, Object> body);

    @POST("v3/fcm/submit_pay")
    Call<JsonObject> submitPay(@Body Map<String, Object> body);
  }

  /**
   * Builds a fresh API proxy on each call from the Retrofit instance the network library keeps for
   * this kit.
   */
  private static PayApi api() {
    return Skynet.getInstance().getRetrofit(Skynet.RETROFIT_FOR_ANTII_ADDICTION).create(PayApi.class);
  }

  /**
   * Both endpoints share this two-field JSON body, which the Gson converter serializes from the
   * map.
   */
  private static Map<String, Object> body(int amount, String game) {
    Map<String, Object> body = new HashMap<>();
    body.put("amount", amount);
    body.put("game", game);
    return body;
  }

  public void checkPayLimit(int payId, String game) {
    api().checkPay(body(payId, game)).enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        JsonObject data = response.body();
        // A non-200 code or an empty body is reported as a refusal, 1025, but no tip is shown,
        // since there is no title or description to show.
        if (response.code() != 200 || data == null) {
          LogUtil.loge("checkPayLimit failed: " + response.code());
          AntiAddictionCore.notifyAntiAddictionMessage(1025, "");
          return;
        }
        // The response must carry "allow"; when it is false it must also carry "title" and
        // "description", which fill the pay-limit tip.
        if (data.get("allow").getAsBoolean()) {
          AntiAddictionCore.notifyAntiAddictionMessage(1020, "");
        } else {
          AntiAddictionCore.notifyAntiAddictionMessage(1025, "");
          AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(AccountLimitTipEnum.STATE_PAY_LIMIT,
            data.get("title").getAsString(), data.get("description").getAsString(), 1, new OnResultListener() {
              @Override
              public void onResult(int state, String param) {
              }
            });
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        LogUtil.loge("checkPayLimit failed: " + t);
        // A network failure also reports 1025, so 1020 is sent only when the server answers 200
        // with allow set to true.
        AntiAddictionCore.notifyAntiAddictionMessage(1025, "");
      }
    });
  }

  public void submitPayResult(int payResult, String game) {
    api().submitPay(body(payResult, game)).enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Only the status is checked and the body is not read, so any 200 counts as recorded.
        AntiAddictionCore.notifyAntiAddictionMessage(response.code() == 200 ? 3000 : 3500, "");
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        LogUtil.loge("submitPayResult failed: " + t);
        AntiAddictionCore.notifyAntiAddictionMessage(3500, "");
      }
    });
  }
}
