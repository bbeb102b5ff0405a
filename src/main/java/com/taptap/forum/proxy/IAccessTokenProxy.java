package com.taptap.forum.proxy;

/**
 * The parts of a login SDK access token the forum passes to its pages.
 */
public abstract class IAccessTokenProxy {

    /**
     * Passed to pages as kid, access_token and mac_key.
     */
    public abstract String getKid();

    public abstract String getAccessToken();

    public abstract String getMacKey();

}
