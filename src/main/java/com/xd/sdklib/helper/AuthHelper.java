/*
 * Maps a user's numeric authorisation state and phone number to one of three AuthState values.
 */
package com.xd.sdklib.helper;

import android.text.TextUtils;

public class AuthHelper {
    public enum AuthState {
        /**
         * 未认证
         */
        UN_AUTH,

        /**
         * 认证并且绑定了手机
         */
        AUTH_AND_PHONE,

        /**
         * 其他认证状态
         */
        AUTH_OTHER,
    }

    /**
     * 检测当前用户认证信息
     * @param user 服务器返回的用户信息
     * @return 认证过/未认证过
     *
     * 认证状态
     * 0：未认证
     * 1：已实名且绑定手机
     * 其他正值：其他认证状态
     */
    public static AuthState checkAuthentication(XDUser user) {

        // Null users and states of 0 or below count as unauthenticated. State 1 also needs a
        // non-empty phone, so state 1 without a phone is UN_AUTH. Any state above 1 is AUTH_OTHER
        // whatever the phone.
        if (user == null || user.getAuthoriz_state() <= 0) {
            return AuthState.UN_AUTH;
        }

        if (user.getAuthoriz_state() == 1) {
            return TextUtils.isEmpty(user.getPhone()) ? AuthState.UN_AUTH : AuthState.AUTH_AND_PHONE;
        }

        return AuthState.AUTH_OTHER;
    }
}
