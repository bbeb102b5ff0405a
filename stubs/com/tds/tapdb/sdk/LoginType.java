// Stand-in for the TapDB analytics SDK's com.tds.tapdb.sdk.LoginType (how the player signed in).
package com.tds.tapdb.sdk;

public enum LoginType {
    TapTap,
    WeiXin,
    QQ,
    Apple,
    Tourist,
    Custom
}
