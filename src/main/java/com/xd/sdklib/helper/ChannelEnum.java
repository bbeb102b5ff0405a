package com.xd.sdklib.helper;

/**
 * Pay channels; the ordinal travels as Message.what to XDPayActivity's Ping++ handler.
 */
public enum ChannelEnum {
    /**
     * The handler tells channels apart by ordinal, so a new constant must go last.
     */
    WX
}
