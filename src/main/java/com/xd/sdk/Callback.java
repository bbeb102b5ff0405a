package com.xd.sdk;

/**
 * A success or failure with any values (a JSONObject, a text, or none).
 */
public interface Callback {
    /**
     * Each caller decides how many values it passes and of which types.
     */
    void onSuccess(Object... objects);

    void onFailure(Object... objects);
}
