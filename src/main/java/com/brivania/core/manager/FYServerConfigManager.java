/*
 * Fetches server configuration when the singleton is first created. The constructor builds a GET
 * client and sends a signed request to the endpoint chosen by FYCoreUrlManager, using the app id,
 * channel id and app key that FYCoreConfigManager has loaded. A successful response with status 0
 * sets the clock offset between server and device, and turns log reporting on only if this
 * device's UUID appears in the returned devices list. getServerTime and getServerAccurateTime add
 * that offset to the local clock. Until a response arrives the offset is 0 and reporting is off.
 */
package com.brivania.core.manager;

import com.android.volley.Request;
import com.brivania.core.config.FYConst;
import com.brivania.core.utils.FYDeviceInfo;
import com.brivania.core.utils.FYJSONUtils;
import com.brivania.core.utils.FYLog;
import com.brivania.core.utils.FYMD5Utils;
import com.brivania.core.utils.FYSignUtils;
import com.brivania.core.utils.FYStorageUtils;
import com.brivania.core.utils.FYStringUtils;
import com.brivania.core.utils.FYTimeUtils;
import com.brivania.core.volley.FYVolley;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FYServerConfigManager {
    private long mDiffTime;// 服务器时间与本地时间的差值（秒级时间戳）
    private FYVolley mVolley;
    /**
     * Overwritten by each getServerTime or getServerAccurateTime call, so callers should use those
     * methods' return values.
     */
    private String serverTime;

    private boolean reportLogIfNeed;

    private static FYServerConfigManager instance;

    private FYServerConfigManager() {
        mVolley = new FYVolley(Request.Method.GET);
        // The network request starts inside the constructor, so the first getInstance call
        // triggers it, and FYCoreConfigManager must already be initialised by then.
        request();
    }

    public static FYServerConfigManager getInstance() {
        if (instance == null) {
            instance = new FYServerConfigManager();
        }
        return instance;
    }

    public void doInit(){

    }

    public void request() {
        final String clientTime = FYTimeUtils.getTimestamp();
        // The first eight characters of a random UUID serve as this request's nonce.
        final String nonce = FYStringUtils.getRandomUUID().substring(0, 8);
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", FYCoreConfigManager.getInstance().FY_GAME_APPID);
        params.put("channel_id", FYCoreConfigManager.getInstance().FY_GAME_CHANNELID);
        params.put("os", "1");
        params.put("timestamp", FYStringUtils.clearNull(clientTime)); // 秒级
        params.put("sign_type", "md5");
        params.put("sign_nonce", nonce);
        params.put("sign_version", "1.0");
        // params holds every other field when it is passed to FYSignUtils.sign with the app key;
        // the sign entry is added only after that call returns.
        params.put("sign", FYSignUtils.sign(params, FYCoreConfigManager.getInstance().FY_GAME_APPKEY));
        String coreUrl = FYCoreUrlManager.getInstance().coreUrl();
        mVolley.setHttpMethod(Request.Method.GET);
        mVolley.request(coreUrl, params, new FYVolley.FYVolleyResponse() {
            @Override
            public void onResponse(boolean isSuccess, String jsonString, Map httpInfo) {
                // A failed, empty, unparsable or non-zero-status response returns early, leaving
                // the earlier offset and reporting flag unchanged.
                if (!isSuccess) return;
                if (FYStringUtils.isEmpty(jsonString)) return;
                JSONObject jsonObject = FYJSONUtils.jsonToJSONObject(jsonString);
                if (jsonObject == null) return;
                // optInt gives 0 when status is missing or not a number, so such a response passes
                // this check.
                int status = jsonObject.optInt("status");
                if (!"0".equals(String.valueOf(status))) return;
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null) return;
                // Taken after parsing; together with clientTime it gives the round trip used to
                // estimate the one-way delay.
                String receiveTime = FYTimeUtils.getTimestamp();
                String serverTime = String.valueOf(data.optInt("timestamp"));
                setupServerTime(serverTime, clientTime, receiveTime);
                JSONArray devicesArray  = data.optJSONArray("devices");

                setupDevices(devicesArray);

            }
        });
    }

    /**
     * 计算服务器时间
     *
     * @param serverTime  服务器时间
     * @param requestTime 客户端发送请求时间
     * @param receiveTime 客户端收到响应时间
     */
    private void setupServerTime(String serverTime, String requestTime, String receiveTime) {
        if (FYStringUtils.isEmpty(serverTime)) return;
        if (FYStringUtils.isEmpty(requestTime)) return;
        if (FYStringUtils.isEmpty(receiveTime)) return;

        long serverTimeInt = Long.valueOf(serverTime);
        long requestTimeInt = Long.valueOf(requestTime);
        long receiveTimeInt = Long.valueOf(receiveTime);

        // Assumes the server stamped its time halfway through the round trip; for example, request
        // at 1000, receive at 1004 and server time 1010 give 1010 - 2 - 1000 = 8. Long.valueOf
        // throws if any value is not numeric.
        mDiffTime = serverTimeInt - (receiveTimeInt - requestTimeInt) / 2 - requestTimeInt;
    }

    /**
     * 当前设备在下发的设备列表中时开启日志上报
     */
    private void setupDevices(JSONArray devicesArray) {

        // A null or empty list turns reporting off, and so does a non-empty list with no match.
        if (devicesArray == null) {
            setReportLogIfNeed(false);
            return;
        }

        if (devicesArray.length() == 0) {
            setReportLogIfNeed(false);
            return;
        }

        int loop = 0;
        String deviceUUID = FYDeviceInfo.getDeviceUUID();
        FYLog.d("deviceID:" + deviceUUID);
        // Cleared before the scan so that a flag set by an earlier request() does not carry over.
        setReportLogIfNeed(false);

       while (loop < devicesArray.length()) {

            // Entries that are not objects are skipped, and the first match sets the flag and ends
            // the loop.
            JSONObject deviceObject = devicesArray.optJSONObject(loop);
            if (deviceObject != null) {
                String deviceId = deviceObject.optString("device_id");

                if (deviceId.equals(deviceUUID)) {

                    setReportLogIfNeed(true);
                    break;
                }
            }

            loop++;
       }

    }

    /**
     * 设置调试接口
     * @param isDebug
     */
    public void setDebug(String isDebug) {
        // Null or empty input leaves the stored flag unchanged; "1" stores "1" and any other value
        // stores "0", which FYCoreConfigManager.getDebug then reads.
        if (isDebug != null && !isDebug.isEmpty()) {
            FYStorageUtils storageUtils = new FYStorageUtils();
            if ("1".equals(isDebug)) {
                storageUtils.setString(FYConst.IS_DEBUG_DEVICE, "1");
            } else {
                storageUtils.setString(FYConst.IS_DEBUG_DEVICE, "0");
            }
        }
    }


    /**
     * 获取服务器当前时间 返回时间戳格式
     */
    public String getServerTime() {
        // Local seconds plus the offset; for example, local 1000 with an offset of 8 gives "1008".
        serverTime = (Long.valueOf(FYTimeUtils.getTimestamp())
                + mDiffTime) + "";
        return serverTime;
    }

    // 返回精确到毫秒的时间戳
    public String getServerAccurateTime() {
        // Converts milliseconds to fractional seconds, adds the offset and rounds half up to three
        // decimals; for example, 1000123 ms with an offset of 8 gives "1008.123".
        serverTime = new BigDecimal(System.currentTimeMillis() / 1000.0 + mDiffTime)
                .setScale(3, BigDecimal.ROUND_HALF_UP).toPlainString();
        return serverTime;
    }

    /** 启动唯一ID */
    private String mStartUpId;

    /**
     * 获取启动唯一ID
     */
    public String getStartUpId() {

        // 从内存获取
        FYLog.d("从内存获取启动唯一ID>>startup_id:" + mStartUpId);
        // Generated on the first call and then reused, so it keeps the server time of that call;
        // called before the config response arrives, it is built from unadjusted local time.
        if (!FYStringUtils.isEmpty(mStartUpId)) {
            return mStartUpId;
        }

        // 生成一个启动唯一ID
        mStartUpId = FYMD5Utils.md5(FYDeviceInfo.getDeviceUUID() + FYCoreConfigManager.getInstance().FY_GAME_APPID + FYCoreConfigManager.getInstance().FY_GAME_CHANNELID + getServerTime());

        FYLog.d("生成设启动唯一ID>>startup_id:" + mStartUpId);
        return mStartUpId;
    }

    public boolean isReportLogIfNeed() {
        return reportLogIfNeed;
    }

    public void setReportLogIfNeed(boolean reportLogIfNeed) {
        this.reportLogIfNeed = reportLogIfNeed;
    }
}
