// Stand-in for the Skynet registry of the repackaged okhttp/retrofit (com.taptap.skynet): keeps the Retrofit
// instances the anti-addiction kit registers under a name, for its services to look up.
package com.taptap.skynet;

import com.taptap.skynet.retrofit2.Retrofit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Skynet {
    public static final String RETROFIT_FOR_ANTII_ADDICTION = "retrofit_for_anti_addiction";
    public static final String RETROFIT_FOR_XDSDK = "retrofit_for_xdsdk";

    private static final Skynet INSTANCE = new Skynet();
    private final Map<String, Retrofit> retrofits = new ConcurrentHashMap<>();

    public static Skynet getInstance() {
        return INSTANCE;
    }

    public void registerRetrofit(String key, Retrofit retrofit) {
        retrofits.put(key, retrofit);
    }

    public Retrofit getRetrofit(String key) {
        return retrofits.get(key);
    }
}
