// Stand-in for the TDS SDK's entry com.tds.TdsInitializer: init keeps the config and registers the TapTap login
// module's ISC service "TapLogin"; enableMoment starts the Moment SDK
// with the config's client id and region; enableTapDB starts TapDB with the client id, the game version and channel.
package com.tds;

import android.app.Activity;
import android.content.Context;

import com.taptap.sdk.TapLoginService;
import com.tds.common.isc.IscServiceManager;
import com.tds.moment.TapTapMomentSdk;
import com.tds.tapdb.sdk.TapDB;

public class TdsInitializer {

    private static TdsConfig config;

    public static void init(TdsConfig tdsConfig) {
        config = tdsConfig;
        IscServiceManager.register(TapLoginService.class);
    }

    public static TdsConfig getConfig() {
        return config;
    }

    public static Context getContext() {
        return config == null || config.getAppContext() == null ? null : config.getAppContext().getApplicationContext();
    }

    public static void enableMoment(Activity activity) {
        if (config == null) {
            throw new IllegalStateException("TdsInitializer.init must run first");
        }
        TapTapMomentSdk.initSdk(activity, config.getClientId(), config.getRegionType() == TDSRegionType.CN);
    }

    public static void enableTapDB(Activity activity, String gameVersion, String gameChannel) {
        if (config == null) {
            throw new IllegalStateException("TdsInitializer.init must run first");
        }
        TapDB.init(activity, config.getClientId(), gameChannel, gameVersion);
    }
}
