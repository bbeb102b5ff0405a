// Stand-in for the Moment community pages' entry com.tds.moment.TapTapMomentSdk (a plain stand-in: no pages are
// drawn). initSdk keeps the client id and region and registers the "TdsMoment" API client and the ISC service
// "TapMoment"; opening or publishing reports CALLBACK_CODE_MOMENT_APPEAR (message: the page asked for), closing
// CALLBACK_CODE_MOMENT_DISAPPEAR; getNoticeData takes the TapTap token (TapTapMomentModel) and asks NoticeHandler for
// the unread count, reported as CALLBACK_CODE_GET_NOTICE_SUCCESS (message: the count) or CALLBACK_CODE_GET_NOTICE_FAIL.
// The codes are this stand-in's own; all reports go to the callback set last.
package com.tds.moment;

import android.app.Activity;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.reactor.exceptions.FlowException;

public class TapTapMomentSdk {

    public static final int ORIENTATION_DEFAULT = -1;
    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_SENSOR = 2;

    public static final int CALLBACK_CODE_MOMENT_APPEAR = 1;
    public static final int CALLBACK_CODE_MOMENT_DISAPPEAR = 2;
    public static final int CALLBACK_CODE_GET_NOTICE_SUCCESS = 3;
    public static final int CALLBACK_CODE_GET_NOTICE_FAIL = 4;

    public static boolean isCN = true;

    private static TapMomentCallback callback;
    private static String clientId;

    public interface TapMomentCallback {
        void onCallback(int code, String message);
    }

    public static class Config {
        public int orientation = ORIENTATION_DEFAULT;

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
    }

    /** The ISC service "TapMoment" other SDKs call: openTapMoment(config, userId) opens that user's Moment page. */
    @IscService("TapMoment")
    public static class MomentIscService {
        @IscMethod("openTapMoment")
        public static void openTapMoment(Config config, String userId) {
            openUserMoment(config, userId);
        }
    }

    public static void setCallback(TapMomentCallback momentCallback) {
        callback = momentCallback;
    }

    public static void initSdk(Activity activity, String appId) {
        initSdk(activity, appId, true);
    }

    public static void initSdk(Activity activity, String appId, boolean cn) {
        clientId = appId;
        isCN = cn;
        IscServiceManager.register(MomentIscService.class);
        if (Skynet.getInstance().getTdsApiClient("TdsMoment") == null) {
            Skynet.getInstance().registerTdsClient("TdsMoment", new TdsApiClient.Builder()
                    .baseUrl("").tdsClient(new TdsHttp.Client.Builder().build()).build());
        }
    }

    public static void getNoticeData() {
        new TapTapMomentModel().getAccessToken(true, new TapTapMomentModel.GetTapTokenListener() {
            @Override
            public void onSuccess(String token) {
                AccessToken accessToken;
                try {
                    accessToken = new AccessToken(token);
                } catch (Exception e) {
                    report(CALLBACK_CODE_GET_NOTICE_FAIL, "no TapTap token");
                    return;
                }
                NoticeHandler.getInstance(NOTICE_LISTENER).startObserverNotice(clientId, accessToken);
            }

            @Override
            public void onFail(FlowException error) {
                report(CALLBACK_CODE_GET_NOTICE_FAIL, error.getMessage());
            }
        });
    }

    private static final NoticeHandler.NoticeListener NOTICE_LISTENER = new NoticeHandler.NoticeListener() {
        @Override
        public void onGetNoticeSuccess(String num) {
            report(CALLBACK_CODE_GET_NOTICE_SUCCESS, num);
        }

        @Override
        public void onGetNoticeFail(String msg) {
            report(CALLBACK_CODE_GET_NOTICE_FAIL, msg);
        }
    };

    /**
     * The config, orientation included, is ignored and nothing opens here, unlike the Moment SDK,
     * which shows its page; only the appear report reaches the callback.
     */
    public static void openTapMoment(Config config) {
        report(CALLBACK_CODE_MOMENT_APPEAR, "moment");
    }

    public static void openSceneEntryMoment(Config config, String sceneId) {
        report(CALLBACK_CODE_MOMENT_APPEAR, "scene " + sceneId);
    }

    public static void openUserMoment(Config config, String userId) {
        report(CALLBACK_CODE_MOMENT_APPEAR, "user " + userId);
    }

    public static void publishMoment(Config config, String[] imagePaths, String content) {
        report(CALLBACK_CODE_MOMENT_APPEAR, "publish " + imagePaths.length + " images");
    }

    public static void publishVideoMoment(Config config, String[] videoPaths, String title, String desc) {
        report(CALLBACK_CODE_MOMENT_APPEAR, "publish " + videoPaths.length + " videos");
    }

    public static void publishVideoMoment(Config config, String[] videoPaths, String[] imagePaths, String title, String desc) {
        report(CALLBACK_CODE_MOMENT_APPEAR, "publish " + videoPaths.length + " videos " + imagePaths.length + " images");
    }

    public static void closeMoment() {
        report(CALLBACK_CODE_MOMENT_DISAPPEAR, null);
    }

    public static void closeMoment(String title, String content) {
        report(CALLBACK_CODE_MOMENT_DISAPPEAR, title);
    }

    private static void report(int code, String message) {
        if (callback != null) {
            callback.onCallback(code, message);
        }
    }
}
