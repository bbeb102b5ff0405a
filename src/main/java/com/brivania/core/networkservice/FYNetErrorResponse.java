/*
 * Turns the HTTP info map from a network call into a status code and a localized error text. The
 * constructor loads the no-network and timeout strings from Android resources, choosing the _cn
 * keys when isChinese is true. getNetCode and getDataValue then read the status_code entry nested
 * under response_info, treating a missing or unreadable value as a failure code.
 */
package com.brivania.core.networkservice;

import com.brivania.core.utils.FYLog;
import com.brivania.core.utils.FYResUtils;
import com.brivania.core.utils.FYStringUtils;

import java.util.HashMap;
import java.util.Map;

public class FYNetErrorResponse {

    public static final int NET_ERROR_CODE = 1001;     //	没有网络
    public static final int REQUEST_TIME_OUT = -1001;     //	请求超时

    private Map dataMap;
    private int netErrorStringId;
    private int netRequestTimeoutStringId;
    /**
     * Texts loaded once in the constructor; the getters append a code in parentheses to them.
     */
    private String mNetErrorMessage;
    private String mNetRequestTimeoutMessage;
    private String message;

    public FYNetErrorResponse(Map dataMap, boolean isChinese) {
        this.dataMap = (dataMap == null) ? new HashMap() : dataMap;
        // The English texts unless isChinese, which loads the _cn keys.
        if (!isChinese) {
            this.netErrorStringId = FYResUtils.getStringId("fybase_net_error");
            this.netRequestTimeoutStringId = FYResUtils.getStringId("fybase_network_timeout");
            this.mNetErrorMessage = FYResUtils.getStringRes(netErrorStringId);
            this.mNetRequestTimeoutMessage = FYResUtils.getStringRes(netRequestTimeoutStringId);
            FYLog.d("mNetErrorMessage:" + mNetErrorMessage);
            FYLog.d("mNetRequestTimeoutMessage:" + mNetRequestTimeoutMessage);


        } else {
            this.netErrorStringId = FYResUtils.getStringId("fybase_net_error_cn");
            this.netRequestTimeoutStringId = FYResUtils.getStringId("fybase_network_timeout_cn");
            this.mNetErrorMessage = FYResUtils.getStringRes(netErrorStringId);
            this.mNetRequestTimeoutMessage = FYResUtils.getStringRes(netRequestTimeoutStringId);
            FYLog.d("mNetErrorMessage:" + mNetErrorMessage);
            FYLog.d("mNetRequestTimeoutMessage:" + mNetRequestTimeoutMessage);

        }
    }


    /**
     * Always builds on the timeout text: a missing response_info or status_code, or a code below
     * 400, yields the text with (-1001), while a code of 400 or more is shown instead, so 404
     * gives the text followed by (404), which is also kept in message.
     */
    public String getDataValue() {
        if (dataMap.get("response_info") == null) {
            return FYStringUtils.clearNull(mNetRequestTimeoutMessage) + "(-1001)";
        }

        Map response_info_Map = new HashMap();
        try {
            // If response_info is not a Map the cast fails, the empty HashMap above is kept, and
            // the status_code lookup below finds nothing.
            response_info_Map = (Map) dataMap.get("response_info");
        } catch (Exception e) {
            FYLog.d(e.toString());
        }
        if (response_info_Map.get("status_code") == null) {
            return FYStringUtils.clearNull(mNetRequestTimeoutMessage) + "(-1001)";
        } else {
            int status_code = 0;
            try {
                // A value that is not an Integer fails the cast and leaves status_code at 0, which
                // falls into the below-400 branch.
                status_code = (int) response_info_Map.get("status_code");
            } catch (Exception e) {
                FYLog.d(e.toString());
            }
            if (status_code < 400) {
                return mNetRequestTimeoutMessage + "(-1001)";
            } else {
                message = mNetRequestTimeoutMessage + "(" + status_code + ")";
                return FYStringUtils.clearNull(message);
            }


        }
    }


    public String getNetErrorDataValue() {
        return mNetErrorMessage + "(1001)";
    }


    public int getNetCode() {
        // Uses the same lookup as getDataValue but returns the raw code, so a normal reply gives
        // e.g. 200; a missing code gives NET_ERROR_CODE (1001), as does a failed cast below.
        if (dataMap.get("response_info") == null) {
            return NET_ERROR_CODE;
        }

        Map response_info_Map = new HashMap();
        try {
            response_info_Map = (Map) dataMap.get("response_info");
        } catch (Exception e) {
            FYLog.d(e.toString());
        }
        if (response_info_Map.get("status_code") == null) {
            return NET_ERROR_CODE;
        } else {
            int status_code = NET_ERROR_CODE;
            try {
                status_code = (int) response_info_Map.get("status_code");
            } catch (Exception e) {
                FYLog.d(e.toString());
            }
            return status_code;


        }
    }


}
