package com.taptap.antiaddiction.service.counttime;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taptap.antiaddiction.entity.ThreeTuple;

/**
 * Runs the count on the monitor thread. Messages: 0 count the time (again every COUNT_TIME_PERIOD), 1 count down
 * (obj: title, description, strictType; again every second until countDown returns true), 2 update the server
 * time, 3 stop the count down and update the server time, 4 the time has run out (obj: strictType), 5 logout.
 */
public class TransactionHandler extends Handler {
  /**
   * Two minutes, in milliseconds.
   */
  static final long COUNT_TIME_PERIOD = 2 * 60 * 1000;
  static final long COUNT_DOWN_PERIOD = 1000;

  private final InteractiveOperation operation;

  public interface InteractiveOperation {
    void countTime();

    boolean countDown(String title, String description, int strictType);

    void updateServerTime();

    void stopCountDownTimerAndUpdateServerTime();

    void childTimeRunout(int strictType);

    void logout();
  }

  public TransactionHandler(Looper looper, InteractiveOperation operation) {
    super(looper);
    this.operation = operation;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case 0:
        operation.countTime();
        // Posts itself again, so one message 0 keeps the count running every two minutes until
        // messages 0 are removed.
        sendEmptyMessageDelayed(0, COUNT_TIME_PERIOD);
        break;
      case 1:
        // obj must be a ThreeTuple of title, description and strict type, or the cast throws.
        ThreeTuple<String, String, Integer> tip = (ThreeTuple<String, String, Integer>) msg.obj;
        if (!operation.countDown(tip.firstParam, tip.secondParam, tip.thirdParam)) {
          // A fresh message is needed: the one being handled is recycled once this returns.
          sendMessageDelayed(obtainMessage(1, tip), COUNT_DOWN_PERIOD);
        }
        break;
      case 2:
        operation.updateServerTime();
        break;
      case 3:
        operation.stopCountDownTimerAndUpdateServerTime();
        break;
      case 4:
        // obj must be an Integer; a null one throws on unboxing.
        operation.childTimeRunout((Integer) msg.obj);
        break;
      case 5:
        operation.logout();
        break;
      default:
        break;
    }
  }
}
