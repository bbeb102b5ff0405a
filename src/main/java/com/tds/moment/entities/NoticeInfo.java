/*
 * Parses a notice-count response; optInt and optString give 0 and an empty string for missing
 * keys, so absent fields never make construction fail.
 */
package com.tds.moment.entities;

import com.tds.common.annotation.Keep;

import org.json.JSONObject;

@Keep
public class NoticeInfo {
    // app 未读消息数
    public int appNoticeNum;
    // user 未读消息数
    public int userNoticeNum;
    // 提示性消息
    public String message;

    public NoticeInfo(JSONObject response) {
        appNoticeNum = response.optInt("follow_app_total");
        userNoticeNum = response.optInt("follow_user_total");
        message = response.optString("msg");
    }
}
