package com.xd.sdk;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands a Callback across an activity boundary: register gives a key to put in the Intent, and
 * the started activity reports success with that key once.
 */
public class Callbacks {
    private static final Map<String, Callback> callbacks = new ConcurrentHashMap<>();

    public static String register(Callback callback) {
        String key = UUID.randomUUID().toString();
        // A null callback still gets a key; reporting with that key does nothing.
        if (callback != null) {
            callbacks.put(key, callback);
        }
        return key;
    }

    public static void onSuccess(String key) {
        // ConcurrentHashMap rejects null keys, hence the null check. Removing the callback makes
        // each key fire at most once, and unknown or used keys are ignored.
        Callback callback = key == null ? null : callbacks.remove(key);
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
