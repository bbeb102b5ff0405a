package com.xd.sdk.LoginEntries;

/**
 * The login buttons of the start screen; ZENLELIX is the XD account login.
 */
public enum Entry {
    WECHAT,
    QQ,
    TAPTAP,
    ZENLELIX,
    APPLE,
    GUEST
}
