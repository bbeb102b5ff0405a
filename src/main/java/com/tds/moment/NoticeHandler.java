/*
 * Fetches a notice count from the moment service, signs each request with an HMAC authorization
 * header, and caches the last outcome. startObserverNotice sends at most one request per 60
 * seconds, and inside that window it replays the cached count or failure to the listener. The
 * request runs on a new thread and its reply is handled on the main thread, which updates the
 * volatile cache fields that later calls read. The singleton keeps only the listener given when it
 * was first created.
 */
package com.tds.moment;

import android.util.Base64;
import android.util.Log;

import com.tds.common.net.ResponseBean;
import com.tds.common.net.Skynet;
import com.tds.common.net.json.TypeRef;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.moment.entities.NoticeInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NoticeHandler {

    public interface NoticeListener {
        void onGetNoticeSuccess(String num);
        void onGetNoticeFail(String msg);
    }

    private static NoticeHandler noticeHandler;
    private NoticeListener noticeListener;
    private NoticeHandler(NoticeListener noticeListener) {
        this.noticeListener = noticeListener;
    }

    public static NoticeHandler getInstance(NoticeHandler.NoticeListener noticeListener) {
        // The listener from the first call is kept for good; listeners passed on later calls are
        // ignored.
        if (noticeHandler == null) {
            noticeHandler = new NoticeHandler(noticeListener);
        }

        return noticeHandler;
    }

    public synchronized void startObserverNotice(String clientId, AccessToken accessToken) {
        if (noticeListener == null) {
            return;
        }
        // Time is in seconds since the epoch. The first call always sends because lastSendTime
        // starts at 0, and a repeat needs more than 60 s, so a call exactly 60 s later still uses
        // the cache.
        long now = System.currentTimeMillis()/1000;
        if (now - lastSendTime > 60) {
            String ua = "";
            try {
                // Builds key=value pairs joined by ampersands, then URL-encodes the whole string
                // as one X-UA query value; if encoding fails, ua stays empty and the request goes
                // out without it.
                StringBuilder uaBuilder = new StringBuilder();
                uaBuilder.append("V").append("=").append("1").append("&");
                uaBuilder.append("PN").append("=");
                uaBuilder.append(TapTapMomentSdk.isCN ? "itkMoments" : "itkMomentsIntl").append("&");
                uaBuilder.append("VN_CODE").append("=").append("10204000").append("&");
                uaBuilder.append("VN").append("=").append("1.2.4").append("&");
                uaBuilder.append("LANG").append("=").append(Locale.getDefault().getLanguage()).append("&");
                uaBuilder.append("LOC").append("=").append(Locale.getDefault().getCountry());
                ua = "&X-UA=" + URLEncoder.encode(uaBuilder.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.d("NoticeHandler", "startObserverNotice");

            String requestUrl = (TapTapMomentSdk.isCN ? "https://moment-cn.example/" : "https://moment-intl.example/")
                    + "api/feed/v6/reminder-with-user?client_id=" +clientId + ua;
            Map<String, String> params = new HashMap<>();
            Map<String, String> headers = new HashMap<>();
            // The signature covers the full URL including its query, so requestUrl must not change
            // after this line; if signing returns null, the request is still sent without the
            // header.
            final String authorization = getAuthorizationSign(requestUrl, accessToken);
            if (authorization != null) {
                headers.put("authorization", authorization);
            }

            Skynet.getInstance().getTdsApiClient("TdsMoment")
                    .getAsync(new TypeRef<ResponseBean<NoticeInfo>>(){}, requestUrl, params, headers)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ResponseBean<NoticeInfo>>() {
                        @Override
                        public void call(ResponseBean<NoticeInfo> response) {
                            // Runs on the main thread. The count is appNoticeNum plus
                            // userNoticeNum, e.g. 2 and 3 report "5", and it is cached for calls
                            // within the next minute.
                            if (response.success) {
                                NoticeInfo noticeInfo = response.data;
                                if (noticeInfo != null) {
                                    NoticeHandler.this.noticeNum = noticeInfo.appNoticeNum + noticeInfo.userNoticeNum;
                                    lastSuccess = true;
                                    noticeListener.onGetNoticeSuccess(NoticeHandler.this.noticeNum+"");
                                }else{
                                    lastSuccess = false;
                                    noticeListener.onGetNoticeFail("no data");
                                }

                            } else {
                                lastSuccess = false;
                                noticeListener.onGetNoticeFail("no data");
                            }

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Marks the cache as failed, so replays within the window report no
                            // data.
                            lastSuccess = false;
                            noticeListener.onGetNoticeFail(throwable != null ? throwable.getMessage() : "");
                        }
                    });
            // Set when the request is issued, not when it answers, so calls made before the reply
            // arrives replay the previous cached result.
            lastSendTime = now;
        } else {
            if (lastSuccess) {
                noticeListener.onGetNoticeSuccess(noticeNum+"");
            } else {
                noticeListener.onGetNoticeFail("no data");
            }
        }
    }

    /**
     * Builds a MAC authorization value from the token's kid and mac_key. path is everything after
     * the host in requestUrl, so it includes the query string. The string to sign is ts, nonce,
     * GET, path, host, 443 and an empty field, each followed by a newline: with ts 100, nonce
     * abcde, path /p and host h it is 100\nabcde\nGET\n/p\nh\n443\n\n. The layout comes from
     * stripping the brackets of List.toString and turning its comma-space separators into
     * newlines.
     */
    private String getAuthorizationSign(String requestUrl, AccessToken accessToken) {
        String momentHost = TapTapMomentSdk.isCN ? "moment-cn.example" : "moment-intl.example";
        String nonce = Utils.randomStr(5);
        long ts = System.currentTimeMillis()/1000;
        String path = requestUrl.substring(requestUrl.indexOf(momentHost)+momentHost.length());
        String kid = accessToken.kid;
        String macKey = accessToken.mac_key;

        List<String> tokens = new ArrayList<>();
        tokens.add(ts+"");
        tokens.add(nonce);
        tokens.add("GET");
        tokens.add(path);
        tokens.add(momentHost);
        tokens.add(443+"");
        tokens.add("");
        String stringToSign = tokens.toString().replace("[", "")
                .replace("]", "")
                .replace(", ", "\n")+"\n";

        //计算Mac【String-to-sign】
        String mac = computeSignature(stringToSign, macKey);
        // A null mac means signing failed, and the caller then leaves the header out.
        if (mac != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MAC id=").append("\"").append(kid).append("\",");
            stringBuilder.append("ts=").append("\"").append(ts).append("\",");
            stringBuilder.append("nonce=").append("\"").append(nonce).append("\",");
            stringBuilder.append("mac=").append("\"").append(mac).append("\"");
            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Computes HMAC-SHA1 over the input's UTF-8 bytes, keyed by the secret's bytes, and returns it
     * Base64-encoded without line breaks; any exception inside the try is printed and becomes
     * null.
     */
    private String computeSignature(String eventInfo, String secretKey) {
        byte[] secretyKey = secretKey.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(secretyKey, "HmacSHA1");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // 完成 Mac 运算
            byte[] mac_bytes = mac.doFinal(eventInfo.getBytes("UTF-8"));
            return Base64.encodeToString(mac_bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Volatile because the reply callbacks write these on the main thread while
     * startObserverNotice reads them on its caller's thread.
     */
    private volatile long lastSendTime = 0;
    private volatile boolean lastSuccess = false;
    private volatile int noticeNum = 0;
}
