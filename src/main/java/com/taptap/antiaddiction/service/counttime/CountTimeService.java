/*
 * Tracks a signed-in user's play time against anti-addiction limits and schedules the warning and
 * cut-off prompts. gameStarted starts a background HandlerThread whose TransactionHandler hands
 * its messages to the inner CountTimeInteractiveOperation, and unbind or reset stop it. Each
 * accounting step measures the interval since lastProcessGameTimeStamp with
 * SystemClock.elapsedRealtime, uploads it through PlayLogService, and moves recentServerTimeMillis
 * forward by the same amount. If the upload fails, the interval is counted locally and saved for
 * later. The handler thread and the UI thread share the time fields, the countdown flags and the
 * mHandler reference.
 */
package com.taptap.antiaddiction.service.counttime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.dao.TimeDao;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.ChildProtectedConfig;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.entity.Tuple;
import com.taptap.antiaddiction.service.PlayLogService;
import com.taptap.antiaddiction.service.UserSafeService;
import com.taptap.antiaddiction.service.UserService;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.antiaddiction.utils.TimeUtil;
import com.taptap.skynet.retrofit2.Response;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * CountTimeService
 * 计时服务
 */
public class CountTimeService {

    /**
     * elapsedRealtime of the last interval counted; -1 means no interval is open. It is volatile
     * because reset runs on the UI thread while the accounting methods run on the handler thread.
     */
    private volatile long lastProcessGameTimeStamp = -1;
    /**
     * Server-based wall clock in milliseconds, moved forward by monotonic elapsed time between
     * server fetches; -1 means it is not known yet.
     */
    private long recentServerTimeMillis = -1;
    /**
     * Makes sure message 1 is posted only once for the 900–1020 second window until reset clears
     * it; isCountDown2 does the same for the 0–180 second window.
     */
    private boolean isCountDown1 = false;
    private boolean isCountDown2 = false;
    /**
     * Seconds left on the on-screen countdown, set by setTimerForTip and lowered by one on each
     * countDown call.
     */
    private int countDownRemainTime = 0;
    /**
     * Last remaining time produced by syncTime; it is only read for logging.
     */
    private int remainTime = 0;
    private HandlerThread mHandlerThread = null;
    /**
     * Built once and passed to every new TransactionHandler, so all callbacks share this service's
     * state.
     */
    private CountTimeInteractiveOperation interactiveOperation = new CountTimeInteractiveOperation();
    private TransactionHandler mHandler = null;

    private final WeakReference<Activity> activityReference;
    private final UserService userService;

    /**
     * Leaves both final fields null, so an instance built this way would fail in bind or unbind on
     * activityReference.get().
     */
    private CountTimeService() {
        userService = null;
        activityReference = null;
    }

    public CountTimeService(WeakReference<Activity> activityReference, UserService userService) {
        this.userService = userService;
        this.activityReference = activityReference;
    }


    public void recyclerResource() {
    }

    public void setRecentServerTimeMillis(long recentServerTimeMillis) {
        LogUtil.logd("hxh", "setRecentServerTimeMillis:" + TimeUtil.getFullTime(recentServerTimeMillis));
        this.recentServerTimeMillis = recentServerTimeMillis;
    }

    //同步时间 并且写入下一次定时器数据
    private SubmitPlayLogResult syncTime() {
        Response<SubmitPlayLogResult> response = sendGameTimeToServerSync();
        AntiUserInfo info = UserSafeService.cloneUser();
        SubmitPlayLogResult submitPlayLogResult = response.body();
        if (submitPlayLogResult == null || response.code() != 200) {
            if (info != null) {
                LogUtil.logd("hxh", "发送失败 本地剩余时间:" + info.remainTime);
            }
            //处理本地验证记录
            submitPlayLogResult = handlLocalePlayLogLocale();
        } else {
            LogUtil.logd("hxh", "userService is null:" + (userService == null) + " user is null:" + (info == null));
            if (info != null) {
                //先清楚本地保存的时间
                AntiAddictionSettings.getInstance().clearCountTime(info.userId);
                // The remaining time is written back only while a timer is running, so results
                // after unbind do not change the user record.
                if (mHandler != null) {
                    UserSafeService.resetRemainTime(submitPlayLogResult.remainTime);
                }
            }
            LogUtil.logd("hxh", "本地剩余时间:" + submitPlayLogResult.remainTime);
        }
        // Debug-only broadcast of the remaining seconds on "xd.count.tip". The support-library
        // LocalBroadcastManager is looked up by reflection, so there is no compile-time dependency
        // on it, and any failure, such as the class being absent, is caught and printed.
        if (AntiAddictionKit.isDebug()) {
            try {
                Intent intent = new Intent("xd.count.tip");
                intent.putExtra("seconds", (long) submitPlayLogResult.remainTime);
                if (AntiAddictionCore.activityWeakReference != null) {
                    if (AntiAddictionCore.activityWeakReference.get() != null) {
                        Class<?> clazz = Class.forName("android.support.v4.content.LocalBroadcastManager");
                        Method methodGetInstance = clazz.getDeclaredMethod("getInstance", Context.class);
                        Object object = methodGetInstance.invoke(null, AntiAddictionCore.activityWeakReference.get().getApplicationContext());
                        Method methodSendBroadcast = object.getClass().getMethod("sendBroadcast", Intent.class);
                        methodSendBroadcast.invoke(object, intent);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        remainTime = submitPlayLogResult.remainTime;
        return submitPlayLogResult;
    }


    /**
     * Picks a warning window from the remaining seconds. For example, 1000 falls in 900–1020 and
     * 120 falls in 0–180, and either one posts message 1 with the title, description and restrict
     * type. A value of 500 schedules nothing. countDownRemainTime is updated even when the
     * window's flag is already set, so later syncs keep the countdown in line with the latest
     * result.
     */
    public void setTimerForTip(SubmitPlayLogResult result) {
        LogUtil.logd("hxh", "setTimerForTip");
        int seconds = result.remainTime;
        //等待执行定时器
        if (seconds >= 900 && seconds <= 1020) {
            LogUtil.logd("hxh", "setTimerForTip 11111111");
            countDownRemainTime = seconds;
            if (!isCountDown1) {
                // Like the second window, this branch checks mHandler for null.
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = ThreeTuple.create(result.title, result.description, result.restrictType);
                    mHandler.sendMessage(msg);
                    isCountDown1 = true;
                }
            }
        } else if (seconds >= 0 && seconds <= 180) { //等到执行定时器
            LogUtil.logd("hxh", "setTimerForTip 22222222");
            countDownRemainTime = seconds;
            if (!isCountDown2) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = ThreeTuple.create(result.title, result.description, result.restrictType);
                    mHandler.sendMessage(msg);
                    isCountDown2 = true;
                }
            }
        }
    }


    /**
     * Adds the time that passed since the last accounting to the clock before the timer stops. For
     * example, recent=1,000,000 with last=5,000 and now=65,000 gives 1,060,000. Clearing the
     * timestamp makes the next sync start a zero-length interval.
     */
    private void reset() {
        //重置游戏启动时间
        if (recentServerTimeMillis != -1 && lastProcessGameTimeStamp != -1) {
            setRecentServerTimeMillis(recentServerTimeMillis + (SystemClock.elapsedRealtime() - lastProcessGameTimeStamp));
            LogUtil.logd("hxh", "reset:" + TimeUtil.getFullTime(recentServerTimeMillis));
        }
        lastProcessGameTimeStamp = -1;
        isCountDown1 = false;
        isCountDown2 = false;
    }

    //开启定时器
    private void bind() {
        if (activityReference.get() == null) {
            return;
        }
        activityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Activity.runOnUiThread runs the runnable at once when called from the UI thread,
                // so this teardown finishes before the new thread is created.
                CountTimeService.this.unbind(true);
                AntiUserInfo info = UserSafeService.cloneUser();
                if (info == null) {
                    return;
                }
                // Users with accountType 4 are not timed unless the settings ask for all data to
                // be uploaded.
                if (!AntiAddictionSettings.getInstance().needUploadAllData() && info.accountType == 4) {
                    return;
                }
                LogUtil.logd("hxh", "bind 1111");
                // After the unbind above the thread field is normally null, so a fresh thread and
                // handler are created.
                if (mHandlerThread == null || !mHandlerThread.isAlive()) {
                    LogUtil.logd("hxh", "bind 22222");
                    mHandlerThread = new HandlerThread("AntiAddictionMonitor", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                    mHandlerThread.start();
                    mHandler = new TransactionHandler(mHandlerThread.getLooper(), interactiveOperation);
                    Message msg = mHandler.obtainMessage();
                    // Message 0 is the first message posted to the new handler and starts its
                    // processing.
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    //关闭定时器
    public void unbind(final boolean inited) {
        if (activityReference.get() == null) {
            return;
        }
        activityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reset();
                LogUtil.logd("hxh", "unbind:" + inited);
                if (mHandlerThread != null) {
                    mHandlerThread.quit();
                    mHandlerThread = null;
                }
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler = null;
                }
            }
        });
    }


    //游戏开始通知
    public void gameStarted() {
        LogUtil.logd("hxh", "gameStarted");
        bind();
    }

    //游戏停止通知
    public void gameStoped() {
        LogUtil.logd("hxh", "gameStoped");
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 3;
            mHandler.sendMessage(msg);
        }
    }

    //执行注销
    public void logout() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 5;
            mHandler.sendMessage(msg);
        } else {
            unbind(false);
            if (null != userService) {
                userService.logoutUser();
            }
        }
    }

    /**
     * Callbacks called by TransactionHandler on its looper thread. That thread can make the
     * blocking network calls these methods use.
     */
    class CountTimeInteractiveOperation implements TransactionHandler.InteractiveOperation {

        @Override
        public void countTime() {
            AntiUserInfo info = UserSafeService.cloneUser();
            if (info == null) {
                return;
            }
            long serverTime = TimeDao.getServerTimeSync();
            if (serverTime != -1) {
                LogUtil.logd("hxh", "获取服务器时间");
                setRecentServerTimeMillis(serverTime);
                LogUtil.logd("hxh", "服务器时间:" + recentServerTimeMillis);
            }
            if (recentServerTimeMillis == -1) {
                LogUtil.logd("hxh", "获取系统时间失败 异常");
                setRecentServerTimeMillis(System.currentTimeMillis());
            }
            SubmitPlayLogResult result = syncTime();
            if (result.restrictType > 0) {
                setTimerForTip(result);
            }
        }

        @Override
        public boolean countDown(String title, String description, int strictType) {
            LogUtil.logd("hxh", "countDown:" + countDownRemainTime);
            --countDownRemainTime;
            int fills = 0;
            if (countDownRemainTime == 900 || countDownRemainTime <= 60) {
                int seconds = countDownRemainTime;
                int time = countDownRemainTime;
                if (countDownRemainTime > 60) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                } else {
                    // At 60 seconds, message 2 is scheduled at 10, 20, 30, 40 and 50 seconds: time
                    // goes 60, 50, 40, 30, 20 and stops at 10, which gives five messages.
                    while (time > 10) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 2;
                        mHandler.sendMessageDelayed(msg, 10 * (++fills) * 1000);
                        time -= 10;
                    }
                }
                // Message 4, carrying the restrict type, fires 800 ms after the countdown would
                // reach zero. For example, 60 gives 60,800 ms.
                if (countDownRemainTime <= 60) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 4;
                    msg.obj = strictType;
                    LogUtil.logd("hxh", "remainTime:" + remainTime);
                    LogUtil.logd("hxh", "countdowntime:" + countDownRemainTime);
                    mHandler.sendMessageDelayed(msg, countDownRemainTime * 1000 + 800);
                    LogUtil.logd("hxh", "game over");
                }
                LogUtil.logd("hxh", "pop up count down: title=" + title + " |description:" + description + " |seconds=" + seconds + " |strictType" + strictType);
                // Null texts are replaced with empty strings before they are passed to the
                // platform popup.
                if (title == null) {
                    title = "";
                }
                if (description == null) {
                    description = "";
                }
                AntiAddictionKit.antiAddictionPlatformInter.showCountTimePop(title, description, seconds, strictType);
                return true;
            }
            return false;
        }

        @Override
        public void updateServerTime() {
            LogUtil.logd("hxh", "updateServerTime");
            if (UserSafeService.cloneUser() != null) {
                syncTime();
            }
        }

        @Override
        public void stopCountDownTimerAndUpdateServerTime() {
            LogUtil.logd("hxh", "stopCountDownTimerAndUpdateServerTime");
            if (UserSafeService.cloneUser() != null) {
                syncTime();
            }
            unbind(false);
        }

        @Override
        public void childTimeRunout(int remainTime) {
            LogUtil.logd("hxh", "childTimeRunout");
            AntiUserInfo info = UserSafeService.cloneUser();
            if (info == null) {
                return;
            }
            SubmitPlayLogResult result = syncTime();
            // A non-zero remaining time from the final sync is only logged, and the user is still
            // logged out.
            if (result.remainTime != 0) {
                LogUtil.logd("hxh", "wrong ?:" + result.remainTime);
            }
            Tuple<String, String> limitTip;
            if (remainTime == 1) {
                limitTip = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(info.accountType, 5);
                if (TextUtils.isEmpty(limitTip.firstParam)) {
                    limitTip = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(1, 5);
                }
            } else {
                limitTip = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(info.accountType, 6);
            }
            int time = TimeUtil.getAntiAddictionTime(info.accountType, AntiAddictionSettings.getInstance().getCommonConfig().childProtectedConfig, recentServerTimeMillis);
            String title = limitTip.firstParam;
            // The placeholder becomes minutes, so 5400 seconds from getAntiAddictionTime shows as
            // "90".
            String description = limitTip.secondParam.replace("${remaining}", String.valueOf(time / 60));
            AccountLimitTipEnum alte;
            // Account types 5 and 0 get the general quit tip; all others get the child quit tip.
            if (info.accountType != 5 && info.accountType != 0) {
                alte = AccountLimitTipEnum.STATE_CHILD_QUIT_TIP;
            } else {
                alte = AccountLimitTipEnum.STATE_QUIT_TIP;
            }
            AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(alte, title, description, remainTime, null);
            unbind(false);
            // Unlike logout, this call does not check userService for null.
            userService.logoutUser();
        }

        @Override
        public void logout() {
            if (UserSafeService.cloneUser() != null) {
                syncTime();
            }
            unbind(false);
            if (null != userService) {
                userService.logoutUser();
            }
        }


    }

    /**
     * The arguments are epoch seconds and are multiplied by 1000 for formatting.
     */
    private static void print(long startTurnOffline, long endTurnOffline, long start, long end) {
        LogUtil.logd("hxh", "print local process result");
        LogUtil.logd("hxh", "server start time:" + TimeUtil.getFullTime(startTurnOffline * 1000) + ",server end time:" + TimeUtil
                .getFullTime(endTurnOffline * 1000) + ",local start time:" + TimeUtil.getFullTime(start * 1000) + ",local end time:" + TimeUtil
                .getFullTime(end * 1000));
    }

    /**
     * Offline accounting. The first call opens a zero-length interval. Later calls measure the
     * time since the last one. For example, recent=1,000,000,500 ms with offSet=59,700 gives
     * start=1,000,000 (integer division) and end=round(1,000,060.2)=1,000,060, which is 60
     * seconds. Unlike the upload path, the timestamp always moves forward here.
     */
    private SubmitPlayLogResult handlLocalePlayLogLocale() {
        if (userService == null) {
            throw new RuntimeException("handlePlayLogLocale exception");
        }
        long offSet = -1;
        final long curTimeStamp = SystemClock.elapsedRealtime();
        final long start, end, startTurnOffline, endTurnOffline;
        if (lastProcessGameTimeStamp == -1) {
            LogUtil.logd("hxh", "handlePlayLogLocale 11111111");
            startTurnOffline = recentServerTimeMillis / 1000;
            endTurnOffline = recentServerTimeMillis / 1000;
            start = recentServerTimeMillis / 1000;
            end = recentServerTimeMillis / 1000;
            lastProcessGameTimeStamp = curTimeStamp;
        } else {
            offSet = curTimeStamp - lastProcessGameTimeStamp;
            startTurnOffline = recentServerTimeMillis / 1000;
            endTurnOffline = Math.round(((double) recentServerTimeMillis) * 1.0d / 1000 + (double) (offSet) * 1.0d / 1000);
            start = recentServerTimeMillis / 1000;
            end = Math.round(((double) recentServerTimeMillis) * 1.0d / 1000 + (double) (offSet) * 1.0d / 1000);
            setRecentServerTimeMillis(recentServerTimeMillis + offSet);
            lastProcessGameTimeStamp = curTimeStamp;
            LogUtil.logd("hxh", "handlePlayLogLocale 22222222222");
        }
        print(startTurnOffline, endTurnOffline, start, end);
        int seconds = (int) ((endTurnOffline - startTurnOffline));
        LogUtil.logd("hxh", "update seconds:" + seconds);
        // The interval is saved so it can be reported later; syncTime clears it after the next
        // successful upload.
        saveLostTimestamp(start, end, startTurnOffline, endTurnOffline);
        UserSafeService.updateRemainTime(seconds);
        return generateLocalPlayLogResult();
    }

    //生成本地计算的结果
    private SubmitPlayLogResult generateLocalPlayLogResult() {
        if (userService == null) {
            return null;
        }
        SubmitPlayLogResult result = new SubmitPlayLogResult();
        AntiUserInfo info = UserSafeService.cloneUser();
        if (info == null) {
            return null;
        }
        if (info.accountType == 4) {
            result.restrictType = 0;
            return result;
        }
        LogUtil.logd("hxh", "generateLocalPlayLogResult 服务器时间:" + TimeUtil.getFullTime(recentServerTimeMillis));
        ChildProtectedConfig config = AntiAddictionSettings.getInstance().getCommonConfig().childProtectedConfig;
        int time2Night = TimeUtil.getTimeToNightStrict(config.nightStrictStart, config.nightStrictEnd, recentServerTimeMillis);
        int remainTime = info.remainTime;
        // The restrict type is 2 when the night limit is farther away than the remaining
        // allowance, and 1 otherwise. The remaining time is the smaller of the two, each clamped
        // at 0. For example, remain=1200 with night=3600 gives type 2 and 1200; remain=3600 with
        // night=600 gives type 1 and 600.
        final int strictType = time2Night > remainTime ? 2 : 1;
        remainTime = Math.min(Math.max(remainTime, 0), Math.max(time2Night, 0));
        LogUtil.logd("hxh", "toNightTime:" + time2Night + " toLimitTime:" + info.remainTime);
        if (mHandler != null) {
            //更新本地剩余时间
            UserSafeService.resetRemainTime(remainTime);
        }
        result.restrictType = strictType;
        result.remainTime = remainTime;
        // When time is used up, the texts are filled in. Feedback type 5 applies only to account
        // types other than 0 and 5 with strictType 1, and type 6 applies otherwise. ${remaining}
        // becomes the configured allowance in minutes.
        if (remainTime <= 0) { //达到游戏上限
            int type = 6;
            if (info.accountType != 0 && info.accountType != 5 && strictType == 1) {
                type = 5;
            }
            int remainingTime;
            if (info.accountType == 5) {
                remainingTime = config.noIdentifyTime;
            } else {
                // The holiday check uses the device clock, not recentServerTimeMillis.
                if (TimeUtil.isHoliday(new Date().getTime())) {
                    remainingTime = config.childHolidayTime;
                } else {
                    remainingTime = config.childCommonTime;
                }
            }
            Tuple<String, String> antiAddictionFeedBack = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(info.accountType, type);
            result.title = antiAddictionFeedBack.firstParam;
            result.description = antiAddictionFeedBack.secondParam.replace("${remaining}", String.valueOf(remainingTime / 60));
        }
        return result;
    }


    //发送实时时间 同步上报时间
    private Response<SubmitPlayLogResult> sendGameTimeToServerSync() {
        LogUtil.logd("hxh", "sendGameTimeToServerSync");
        LogUtil.logd("hxh", "elapsedRealtime:" + SystemClock.elapsedRealtime() + " lastProcessGameTimeStamp:" + lastProcessGameTimeStamp);
        final long curTimeStamp = SystemClock.elapsedRealtime();
        final long start, end, startTurnOffline, endTurnOffline, offSet;
        if (lastProcessGameTimeStamp == -1) {
            offSet = 0;
            startTurnOffline = recentServerTimeMillis / 1000;
            endTurnOffline = recentServerTimeMillis / 1000;
            start = recentServerTimeMillis / 1000;
            end = recentServerTimeMillis / 1000;
        } else {
            offSet = curTimeStamp - lastProcessGameTimeStamp;
            startTurnOffline = recentServerTimeMillis / 1000;
            endTurnOffline = Math.round(((double) recentServerTimeMillis) * 1.0d / 1000 + (double) (offSet) * 1.0d / 1000);
            start = recentServerTimeMillis / 1000;
            end = Math.round(((double) recentServerTimeMillis) * 1.0d / 1000 + (double) (offSet) * 1.0d / 1000);
        }
        Response<SubmitPlayLogResult> response = PlayLogService.uploadPlayLogSync(userService.getPlayLog(start, end, startTurnOffline, endTurnOffline, recentServerTimeMillis), false);
        if (response.code() == 200) {
            setRecentServerTimeMillis(recentServerTimeMillis + offSet);
            lastProcessGameTimeStamp = curTimeStamp;
        }
        return response;
    }


    /**
     * Saves the local and server-based interval bounds under the current user's id, and skips
     * saving when there is no user.
     */
    private void saveLostTimestamp(long startFromLocal, long endFromLocal, long onlineFromServer, long endToServer) {
        AntiUserInfo info = UserSafeService.cloneUser();
        if (info != null) {
            AntiAddictionSettings.getInstance().saveCountTime(info.userId, startFromLocal, endFromLocal, onlineFromServer, endToServer);
        }

    }

}
