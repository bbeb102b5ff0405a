package com.xd.sdk.LoginEntries;

/**
 * The login buttons of the start screen, in their default order; ZENLELIX is the XD account login.
 */
public enum Entry {
    /**
     * The declaration order is the fallback order in LoginEntriesUtils, so reordering these
     * constants moves the buttons.
     */
    WECHAT,
    QQ,
    ZENLELIX,
    TAPTAP,
    GUEST,
    APPLE
}
