/*
 * Builds a status, message and data result that can be flattened to a map and then to JSON through
 * FYJSONUtils. Values are added one key at a time with setDataValue, and getMessage supplies a
 * default Chinese text for the success and failure codes when no message was set.
 */
package com.brivania.core.model;

import com.brivania.core.utils.FYJSONUtils;
import com.brivania.core.utils.FYStringUtils;

import java.util.HashMap;
import java.util.Map;

public class FYResponse {

    public static final int SUCCESS = 0;
    public static final int FAILURE = -1;

    private int             status;
    private String          message;
    private Map             dataMap;
    private String          extraMessage;

    public FYResponse() {
        // A new response starts as FAILURE with an empty message until the caller sets a status.
        this(FAILURE, "");
    }

    public FYResponse(int status, String message) {
        this(status, message, new HashMap());
    }

    public FYResponse(int status, String message, Map dataMap) {
        this.status = status;
        this.message = FYStringUtils.clearNull(message);
        // A null map is replaced here so setDataValue and getDataValue can use dataMap without a
        // null check.
        this.dataMap = (dataMap == null) ? new HashMap() : dataMap;
    }

    public void setDataValue(String key, Object value) {
        if (FYStringUtils.isEmpty(key)) {
            return;
        }
        // Empty keys and null values are dropped without notice, so callers cannot tell whether a
        // put happened.
        if (value == null) {
            return;
        }
        this.dataMap.put(key, value);
    }

    public Object getDataValue(String key) {
        if (FYStringUtils.isEmpty(key)) {
            return null;
        }
        return this.dataMap.get(key);
    }

    public Map toMap() {
        // Uses the raw message field, not getMessage, so an empty message stays empty here instead
        // of getting the default text; extraMessage is not included.
        Map map = new HashMap();
        map.put("status", status);
        map.put("message", message);
        map.put("data", dataMap);
        return map;
    }

    public String toJSON() {
        return FYJSONUtils.mapToJSON(toMap());
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        if (FYStringUtils.isEmpty(this.message)) {
            // Example: status 0 with no message gives the success text, status -1 the failure
            // text, and any other status such as 5 gives an empty string.
            switch (this.status) {
                case FYResponse.SUCCESS:
                    return "成功";
                case FYResponse.FAILURE:
                    return "失败";
                default:
                    break;
            }
            return "";
        } else {
            return this.message;
        }

    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map dataMap) {
        this.dataMap = dataMap;
    }

    public String getExtraMessage() {
        return FYStringUtils.clearNull(extraMessage);
    }

    public void setExtraMessage(String extraMessage) {
        this.extraMessage = extraMessage;
    }

}
